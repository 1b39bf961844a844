/*
 * Checks the update flow against TestServer: check reads release metadata from a path ending in
 * .json and picks an artifact for the device's ABIs, and download fetches it with progress and
 * refuses a wrong size, checksum, package identity or signer. install and installerSettings build
 * the intents for the installer and its permission screen. serve answers metadata and archive
 * requests from one handler, and refusal wraps a failing download and checks that the update
 * folder is left empty.
 */
package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * 20 characters repeated 3000 times give 60,000 bytes, enough for download to report progress
     * more than once.
     */
    private static final byte[] ARCHIVE = "an archive made here".repeat(3000).getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppUpdates updates = new AppUpdates(app);
    /**
     * The folder that download writes into; refusal expects nothing left in it after a refused
     * download.
     */
    private final File folder = new File(app.getCacheDir(), "updates");

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex, the form check accepts; the uppercase form of the same digest makes check
        // throw.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The arm64 artifact carries the given digest and size; the universal one, with a fixed digest
     * and 7 bytes, is picked when the device lists no arm64 ABI.
     */
    private static String metadata(long code, String name, String digest, long bytes) throws Exception {
        JSONObject artifact = new JSONObject().put("sha256", digest).put("bytes", bytes);
        return new JSONObject().put("versionCode", code).put("versionName", name).put("arm64", artifact)
                .put("universal", new JSONObject().put("sha256", "0".repeat(64)).put("bytes", 7)).toString();
    }

    private void serve(String metadata) {
        TestServer.serve((exchange, body) -> {
            // Any path not ending in .json gets the archive with its exact length, so a hand-built
            // release path needs no matching route.
            if (exchange.getRequestURI().getPath().endsWith(".json")) TestServer.reply(exchange, 200, metadata);
            else {
                exchange.sendResponseHeaders(200, ARCHIVE.length);
                exchange.getResponseBody().write(ARCHIVE);
            }
        });
    }

    /** Downloads the release; the archive reads as the given package while it is a part file. */
    private String refusal(AppUpdates.Release release, PackageInfo archive) {
        // The progress callback runs while the part file exists, so registering archive info there
        // for every file in the folder makes the package check read that PackageInfo.
        String message = assertThrows(IOException.class, () -> updates.download(release, (received, total) -> {
            if (archive != null) for (File part : folder.listFiles())
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(part.getAbsolutePath(), archive);
        })).getMessage();
        // The part file must be gone whichever check refused it.
        assertEquals(0, folder.list().length);
        return message;
    }

    @Test public void updateIsCheckedDownloadedAndRefusedWithoutTheSigner() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        serve(metadata(2, "1.1.0", sha256(ARCHIVE), ARCHIVE.length));
        AppUpdates.Release release = updates.check();
        // With arm64-v8a supported, the arm64 entry is chosen, giving its path, size and digest.
        assertEquals(new AppUpdates.Release(2, "1.1.0", "/downloads/DalriVo-1.1.0-arm64.apk",
                ARCHIVE.length, sha256(ARCHIVE)), release);
        List<Long> progress = new ArrayList<>();
        assertEquals("Unexpected Android package", assertThrows(IOException.class, () ->
                updates.download(release, (received, total) -> progress.add(received * 100 / total))).getMessage());
        // At least two reports, the last made with received equal to total, so 100%.
        assertTrue(progress.size() > 1);
        assertEquals(100L, (long) progress.get(progress.size() - 1));
        // Request 0 was the metadata, since serve cleared the earlier requests.
        assertTrue(TestServer.requests.get(1).startsWith("/downloads/DalriVo-1.1.0-arm64.apk"));
    }

    @Test public void checkOffersOnlyNewerWellFormedReleases() throws Exception {
        // Codes 0 and 1 both give null; only code 2 is offered.
        for (long code : new long[]{0, 1}) {
            serve(metadata(code, "1.1.0", sha256(ARCHIVE), ARCHIVE.length));
            assertNull(updates.check());
        }
        // The arm64 size of 1 is never read, because without an arm64 ABI the universal artifact
        // is taken.
        serve(metadata(2, "1.1.0", sha256(ARCHIVE), 1));
        assertEquals("/downloads/DalriVo-1.1.0.apk", updates.check().path());
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Once the arm64 entry is used, a two-part version name, an uppercase digest and a zero
        // size each make check throw.
        for (String bad : new String[]{metadata(2, "1.1", sha256(ARCHIVE), 9),
                metadata(2, "1.1.0", sha256(ARCHIVE).toUpperCase(), 9), metadata(2, "1.1.0", sha256(ARCHIVE), 0)}) {
            serve(bad);
            assertThrows(IOException.class, updates::check);
        }
    }

    @Test public void downloadRefusesWrongBytesAndWrongPackages() throws Exception {
        // No metadata is fetched here; each Release is built by hand and /x.apk serves the
        // archive.
        serve("{}");
        String digest = sha256(ARCHIVE);
        // One byte short of the expected size: the size check refuses before any package
        // inspection, so no archive info is needed.
        assertEquals("Update size mismatch",
                refusal(new AppUpdates.Release(2, "1.1.0", "/x.apk", ARCHIVE.length - 1, digest), null));
        assertEquals("Update checksum mismatch",
                refusal(new AppUpdates.Release(2, "1.1.0", "/x.apk", ARCHIVE.length, "0".repeat(64)), null));
        AppUpdates.Release release = new AppUpdates.Release(2, "1.1.0", "/x.apk", ARCHIVE.length, digest);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.dalrivo.mobile";
        archive.versionName = "1.1.0";
        archive.setLongVersionCode(2);
        // Name, version name and code all match the release, yet a bare PackageInfo holds no
        // signing info, so the signer check refuses it.
        assertEquals("Invalid DalriVo signature", refusal(release, archive));
        archive.versionName = "1.2.0";
        // Each single mismatch in version name, version code or package name gives the package
        // error even though the signature is still absent, so identity is checked ahead of the
        // signer.
        assertEquals("Unexpected Android package", refusal(release, archive));
        archive.versionName = "1.1.0";
        archive.setLongVersionCode(3);
        assertEquals("Unexpected Android package", refusal(release, archive));
        archive.setLongVersionCode(2);
        archive.packageName = "com.example.other";
        assertEquals("Unexpected Android package", refusal(release, archive));
    }

    @Test public void installGoesThroughTheProviderOncePermitted() throws Exception {
        File file = new File(folder, "DalriVo-update.apk");
        Intent install = updates.install(file);
        // The file need not exist; install maps it to a content URI under the updates authority
        // and grants the installer read access.
        assertEquals(Uri.parse("content://com.dalrivo.mobile.updates/updates/DalriVo-update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(false, updates.canInstall());
        // Until the package manager allows install requests canInstall is false, and MainActivity
        // then opens installerSettings instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, updates.canInstall());
        Intent settings = updates.installerSettings();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.dalrivo.mobile"), settings.getData());
    }
}
