/*
 * Robolectric tests of Downloader against a local Jetty server that serves a temp folder. Class
 * setup writes 200000 patterned bytes as data.bin, bad.bin and unlisted.bin. It also writes a
 * list.json that gives data.bin its true CRC32, gives bad.bin a CRC of 0 and lists a gone.bin that
 * has no file, plus a broken.json that is not JSON. Each test resets the downloader and points its
 * base URL at the server. It then starts asynchronous requests and polls the status until it
 * leaves 0.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NativeActivity;

import com.welrovo.stubs.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * The content is patterned so that every file's bytes and CRC are known; the resume test
     * writes the first 50000 of them as a partial file.
     */
    private static final byte[] DATA = new byte[200_000];
    private static Server server;
    private NativeActivity activity;

    @BeforeClass
    public static void startContentServer() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            // Each byte is the low 8 bits of i*31 + i/7; for example, i = 10 gives 310 + 1 = 311,
            // which is stored as 55.
            DATA[i] = (byte) (i * 31 + i / 7);
        }
        CRC32 crc = new CRC32();
        crc.update(DATA);
        // Long.toHexString gives hex without leading zeros, which is uppercased here to match the
        // form the list uses.
        String hex = Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
        Path folder = Files.createTempDirectory("content");
        Files.write(folder.resolve("data.bin"), DATA);
        Files.write(folder.resolve("bad.bin"), DATA);
        Files.write(folder.resolve("unlisted.bin"), DATA);
        Files.writeString(folder.resolve("list.json"), "{\"data.bin\": {\"version\": 3, \"size\": " + DATA.length
                + ", \"crc\": \"" + hex + "\"}, \"bad.bin\": {\"version\": 1, \"size\": " + DATA.length
                + ", \"crc\": \"0\"}, \"gone.bin\": {\"version\": 1, \"size\": 10, \"crc\": \"0\"}}");
        Files.writeString(folder.resolve("broken.json"), "not json");
        // Port 0 makes the server take a free port, and url() reads back the port it chose.
        server = ContentServer.start(folder, 0);
    }

    @AfterClass
    public static void stopContentServer() throws Exception {
        server.stop();
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        Downloader.download_init(activity, "");
        // File downloads are fetched relative to this base URL, while the file list uses the full
        // URL that fetchList sets.
        Downloader.base_url_set(activity, ContentServer.url(server));
    }

    private String fetchList(String name) throws InterruptedException {
        Downloader.info_url_set(activity, ContentServer.url(server) + name);
        Downloader.download_exec_file_info(activity, "");
        return waitStatus();
    }

    private String download(String name) throws InterruptedException {
        Downloader.file_name_set(activity, name);
        Downloader.download_exec(activity, "");
        return waitStatus();
    }

    private String waitStatus() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // Status 0 means the request is still running. The loop polls every 10 ms and gives up
        // after 20 seconds, then returns whatever status stands at that point, so a hung request
        // shows as 0.
        while (Downloader.download_status_get(activity, "").equals("0") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return Downloader.download_status_get(activity, "");
    }

    @Test
    public void fetchesTheFileList() throws Exception {
        assertEquals("1", fetchList("list.json"));
        assertEquals("3", Downloader.file_info_version_get(activity, "data.bin"));
        assertEquals(String.valueOf(DATA.length), Downloader.file_info_size_get(activity, "data.bin"));
        // A name that is absent from the list answers 0 for both version and size.
        assertEquals("0", Downloader.file_info_version_get(activity, "other.bin"));
        assertEquals("0", Downloader.file_info_size_get(activity, "other.bin"));
    }

    @Test
    public void downloadsAWholeFileIntoTheFilesDir() throws Exception {
        fetchList("list.json");
        assertEquals("1", download("data.bin"));
        assertEquals(activity.getFilesDir().getPath(), Downloader.file_save_path_get(activity, ""));
        assertEquals(String.valueOf(DATA.length), Downloader.file_size_get(activity, "data.bin"));
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(new File(activity.getFilesDir(), "data.bin").toPath())));
        // Progress is reported as a fraction, so a finished download gives 1.0.
        assertEquals("1.0", Downloader.download_file_percent_get(activity, ""));
    }

    @Test
    public void resumesFromAPartialTempFile() throws Exception {
        fetchList("list.json");
        // Writes the first 50000 bytes to data.bin.temp, as an interrupted download would leave
        // them.
        Files.write(new File(activity.getFilesDir(), "data.bin.temp").toPath(), Arrays.copyOf(DATA, 50_000));
        assertEquals("1", download("data.bin"));
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(new File(activity.getFilesDir(), "data.bin").toPath())));
        // Only the missing 150000 bytes are received, which shows that the request resumed at byte
        // 50000 instead of starting over.
        assertEquals(String.valueOf(DATA.length - 50_000), Downloader.download_received_bytes_get(activity, ""));
    }

    @Test
    public void aCrcThatDoesNotMatchRemovesTheTempFile() throws Exception {
        fetchList("list.json");
        // The listed CRC of 0 cannot match bad.bin's content, so the download fails with error
        // kind 3 and code -204, and neither the temp file nor the final file is left behind.
        assertEquals("-1", download("bad.bin"));
        assertEquals("3", Downloader.download_error_get(activity, ""));
        assertEquals("-204", Downloader.download_error_code_get(activity, ""));
        assertFalse(new File(activity.getFilesDir(), "bad.bin.temp").exists());
        assertFalse(new File(activity.getFilesDir(), "bad.bin").exists());

        // A file that is missing from the list also fails the CRC check with -204, and its temp
        // file is removed as well.
        assertEquals("-1", download("unlisted.bin"));
        assertEquals("-204", Downloader.download_error_code_get(activity, ""));
        assertFalse(new File(activity.getFilesDir(), "unlisted.bin.temp").exists());
    }

    @Test
    public void serverFailuresAnswerTheirErrorCodes() throws Exception {
        fetchList("list.json");
        // gone.bin is listed but has no file on the server, which gives -205.
        assertEquals("-1", download("gone.bin"));
        assertEquals("-205", Downloader.download_error_code_get(activity, ""));

        // A list URL that the server does not have gives -101.
        assertEquals("-1", fetchList("missing.json"));
        assertEquals("-101", Downloader.download_error_code_get(activity, ""));

        // A list body that is not JSON gives -104.
        assertEquals("-1", fetchList("broken.json"));
        assertEquals("-104", Downloader.download_error_code_get(activity, ""));
    }
}
