package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.io.AppFolders;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * loadMemoryVariables: the running app's settings/variables.xml declares the variables; none
 * without it.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryVariablesTest {

    @Before
    public void freshStorage() {
        // StorageManager is re-initialized before each test, so no variables from an earlier test
        // remain.
        StorageManager.init(ObrolioLauncherApplication.getInstance());
    }

    @Test
    public void variablesFileDeclaresNameTypeAndValue() throws Exception {
        FileUtils.writeStringToFile(new File(AppFolders.getAppsFolder().child("varapp"), "settings/variables.xml"),
                "<variables><variable name=\"city\" type=\"TEXT\">Hamburg</variable>"
                        + "<variable name=\"due\" type=\"DATE\">1767225600000</variable></variables>", StandardCharsets.UTF_8);
        // The file is looked up under the current app, so the app is set before loading.
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("varapp"));

        StorageManager.getInstance().loadMemoryVariables();

        Map<String, Variable> variables = StorageManager.getInstance().getMemoryVariables();
        assertEquals(DataType.TEXT, variables.get("city").getType());
        assertEquals("Hamburg", variables.get("city").getValue().valueToString());
        assertEquals(DataType.DATE, variables.get("due").getType());
        assertEquals(1767225600000L, ((DtDate) variables.get("due").getValue().getValue()).getValue());
    }

    @Test
    public void noVariablesWithoutTheFile() {
        // No folder was written for plainapp, so it has no variables.xml.
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("plainapp"));

        StorageManager.getInstance().loadMemoryVariables();

        assertTrue(StorageManager.getInstance().getMemoryVariables().isEmpty());
    }
}
