/*
 * Runs DatabaseConfigUtil's main in a separate JVM, with a scratch directory as its working
 * directory. It checks that the ormlite_config.txt the tool writes matches the packaged raw
 * resource apart from its date line. It then checks that DatabaseHelper, built on the app, can
 * store and read a ContactGroup through its DAO.
 */
package com.beldavio.sound.data.util;

import com.beldavio.sound.R;
import com.beldavio.sound.data.DatabaseHelper;
import com.beldavio.sound.data.dao.ContactGroup;
import com.j256.ormlite.dao.Dao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Closes the given stream through try-with-resources and decodes the bytes as UTF-8. The loop
     * ends when read returns -1 at the end of the stream; 0 cannot occur with a non-empty buffer.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The config without its "# generated on <date>" line. */
    private static String withoutDate(String config) {
        // Removes only the first date line together with its newline; a config without one comes
        // back unchanged.
        return config.replaceFirst("# generated on [^\n]*\n", "");
    }

    @Test
    public void theToolWritesTheConfigTheAppReadsAndTheHelperWorksWithIt() throws Exception {
        // The tool looks for res/raw under its working directory (the README runs it in src/main);
        // here it runs in a scratch directory, so the project's own file is left alone.
        File raw = mFolder.newFolder("res", "raw");
        // The same java binary and classpath as the test run the tool's main. Merging stderr into
        // stdout lets the failure message show everything the tool printed.
        Process tool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName())
                .directory(mFolder.getRoot()).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe.
        String output = read(tool.getInputStream());
        // Exit code 0 is expected, with the tool's output as the failure message.
        assertEquals(output, 0, tool.waitFor());

        String written = read(new FileInputStream(new File(raw, "ormlite_config.txt")));
        String packaged = read(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.ormlite_config));
        // The date line differs on every run, so both sides are compared without it.
        assertEquals(withoutDate(packaged), withoutDate(written));

        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The DAO is fetched by the helper's Type enum rather than by class.
        Dao<ContactGroup, Long> groups = helper.getDao(DatabaseHelper.Type.ContactGroup);
        ContactGroup group = new ContactGroup();
        group.setName("Sales");
        groups.create(group);
        // Reading back what was created shows the table exists and maps the name column.
        assertEquals("Sales", groups.queryForAll().get(0).getName());
        // Closing releases the helper's database connection.
        helper.close();
    }
}
