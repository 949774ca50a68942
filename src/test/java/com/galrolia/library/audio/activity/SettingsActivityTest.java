package com.galrolia.library.audio.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.file.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choosingInternalStorageMakesOutputFilesInternal() throws Exception {
        Application app = Host.install("google");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = "mp3/stories/one.mp3";
        assertEquals(new File(app.getExternalFilesDir("mp3/stories"), "one.mp3"), FileManager.with(app).getOutputFile(path));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference storage = (ListPreference) settings.findPreference("pref_storage_type");
        settings.getListView().performItemClick(null, storage.getOrder(), 0);
        Host.settle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, storage.findIndexOfValue("INTERNAL"), 0);
        Host.settle();

        assertEquals(new File(app.getDir("mp3", Context.MODE_PRIVATE), "stories/one.mp3"), FileManager.with(app).getOutputFile(path));
    }

    @Test
    public void settingsOpenFromTheMenuAndUntickingTheCrossbarHidesIt() throws Exception {
        Host.install("google");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        RoboMenu menu = new RoboMenu(main.get());
        main.get().onCreateOptionsMenu(menu);
        assertTrue(main.get().onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened);
        main.pause();
        settings.setup();
        ((CheckBoxPreference) settings.get().findPreference("pref_show_crossbar")).setChecked(false);
        settings.pause();

        // Without the stand-in server the strip's load fails, so it is shown as after a load.
        View strip = main.get().findViewById(R.id.crossbar).findViewById(android.R.id.list);
        strip.setVisibility(View.VISIBLE);
        main.resume();
        assertEquals(View.GONE, strip.getVisibility());
    }
}
