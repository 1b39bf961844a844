/*
 * Checks for, downloads, verifies and hands off app updates. check() reads the release metadata
 * and returns a Release only when its version code is higher than the installed one. download()
 * streams that release's archive into the cache and checks its length, SHA-256, package identity,
 * version and signer before it gives back a file. The caller then uses canInstall() or
 * installerSettings() to get install permission, and passes the file to install(). All of these
 * calls work through the application context.
 */
package com.dalrivo.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Upper bound in bytes for an announced package; check() rejects any release above it, and
     * download() then enforces the announced size exactly.
     */
    private static final long PACKAGE_LIMIT = 180_000_000L;
    /**
     * Lowercase hex SHA-256 of the single signing certificate the downloaded archive must carry,
     * compared with the output of hex().
     */
    private static final String SIGNER =
            "c868addb7a412341ac82a97043c015738d624ce6fb8abe7651399a3eb386b6ed";
    private final Context context;

    /**
     * Keeps the application context rather than the one passed in, so holding this object does not
     * keep an activity alive.
     */
    AppUpdates(Context context) { this.context = context.getApplicationContext(); }

    interface Progress {
        /**
         * Called on the downloading thread after every chunk; total is always the announced
         * Release size.
         */
        void bytes(long received, long total);
    }

    record Release(long code, String version, String path, long size, String digest) {}

    String installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) { throw new IllegalStateException(error); }
    }

    /**
     * Returns null when the server's version code is not newer, and throws on malformed metadata;
     * the metadata body may be at most 8 KiB.
     */
    Release check() throws Exception {
        HttpURLConnection connection = GameApi.connect("/downloads/android-latest.json");
        try {
            long current = versionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            JSONObject metadata = GameApi.readJson(connection, 8 * 1024);
            long code = metadata.getLong("versionCode");
            // Example: installed 42 and server 42 gives null, while server 43 continues to
            // validation.
            if (code <= current) return null;
            String version = metadata.getString("versionName");
            // The version name is spliced into the download path, so only three dotted numeric
            // parts such as 1.4.2 are accepted.
            if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IOException("Invalid update version");
            // Devices that list arm64-v8a get the arm64 artifact, for example
            // /downloads/DalriVo-1.4.2-arm64.apk; all other devices get
            // /downloads/DalriVo-1.4.2.apk.
            boolean arm64 = Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
            JSONObject artifact = metadata.getJSONObject(arm64 ? "arm64" : "universal");
            String path = "/downloads/DalriVo-" + version + (arm64 ? "-arm64.apk" : ".apk");
            String digest = artifact.getString("sha256");
            long size = artifact.getLong("bytes");
            // The digest must be 64 lowercase hex characters to match what hex() produces, and the
            // size must lie in 1..PACKAGE_LIMIT.
            if (!digest.matches("[a-f0-9]{64}") || size <= 0 || size > PACKAGE_LIMIT)
                throw new IOException("Invalid update metadata");
            return new Release(code, version, path, size, digest);
        } finally { connection.disconnect(); }
    }

    /**
     * Blocks the calling thread; interrupting that thread cancels the download between chunks. The
     * returned file exists only after every check has passed.
     */
    File download(Release release, Progress progress) throws Exception {
        File folder = new File(context.getCacheDir(), "updates");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create update folder");
        // A uniquely named part file keeps an unverified download away from the final name.
        File temporary = File.createTempFile("update-", ".part", folder);
        File apk = new File(folder, "DalriVo-update.apk");
        HttpURLConnection connection = null;
        try {
            connection = GameApi.connect(release.path());
            // Replaces the 4.5 second read timeout from GameApi.connect with a longer one for the
            // large body.
            connection.setReadTimeout(15_000);
            if (connection.getResponseCode() != 200) throw new IOException("Update is temporarily unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Download cancelled");
                    received += read;
                    // Stops as soon as more bytes arrive than were announced, so an oversized body
                    // is never fully written.
                    if (received > release.size()) throw new IOException("Update size mismatch");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    progress.bytes(received, release.size());
                }
            }
            // Both the exact length and the lowercase hex hash must match the metadata.
            if (received != release.size() || !release.digest().equals(hex(digest.digest())))
                throw new IOException("Update checksum mismatch");
            verifyPackage(temporary, release);
            // Moves the archive to the fixed name only after verification, so install() is handed
            // only checked content.
            if (!temporary.renameTo(apk)) throw new IOException("Could not save update");
            return apk;
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every path; after a successful rename the part file no longer exists, so
            // this only removes failed attempts.
            temporary.delete();
        }
    }

    /**
     * Throws unless the archive parses and has this app's package name, the announced version code
     * and name, a code above the installed one, and exactly one signer whose certificate hash
     * equals SIGNER.
     */
    private void verifyPackage(File file, Release release) throws Exception {
        PackageManager packages = context.getPackageManager();
        // API 28 and later report signing certificates; older releases only fill the legacy
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo package_ = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The archive must be this app, exactly the announced release, and newer than the installed one.
        if (package_ == null || !context.getPackageName().equals(package_.packageName) ||
                versionCode(package_) != release.code() ||
                !release.version().equals(package_.versionName) ||
                versionCode(packages.getPackageInfo(context.getPackageName(), 0)) >= release.code())
            throw new IOException("Unexpected Android package");
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            android.content.pm.SigningInfo signingInfo = package_.signingInfo;
            signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else signatures = package_.signatures;
        // More than one signer, or none, is rejected as well as a different certificate.
        if (signatures == null || signatures.length != 1 ||
                !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256")
                        .digest(signatures[0].toByteArray()))))
            throw new IOException("Invalid DalriVo signature");
    }

    /**
     * Below API 26 no per-app permission is needed to request installs.
     */
    boolean canInstall() {
        return Build.VERSION.SDK_INT < 26
                || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens the system screen where the user allows this app to install packages.
     */
    Intent installerSettings() {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    Intent install(File file) {
        // Exposes the file through the provider authority packageName + ".updates" and grants the
        // installer read access to it.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".updates", file);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static long versionCode(PackageInfo package_) {
        // API 28 and later provide the full long version code; older releases only expose the int
        // field.
        return Build.VERSION.SDK_INT >= 28 ? package_.getLongVersionCode() : package_.versionCode;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; for example byte -85 masks to
     * 171, giving 171 >>> 4 = 10 ('a') and 171 & 0xf = 11 ('b').
     */
    private static String hex(byte[] bytes) {
        char[] symbols = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            output[i * 2] = symbols[(bytes[i] & 0xff) >>> 4];
            output[i * 2 + 1] = symbols[bytes[i] & 0xf];
        }
        return new String(output);
    }
}
