package com.example.jci01.netmonitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

/** Runs the app against the stand-in sites of stubs/, served from a data folder that each test fills. */
public abstract class AppTest
{
	static final File DATA = new File("target/stub-data");

	static
	{
		try
		{
			StubServer.start(DATA, 80);
		}
		catch (BindException e)
		{
			// already serving DATA, started from another Robolectric sandbox
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Before
	public void setUpData() throws IOException
	{
		// background work runs at execute(); onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HookGlobals.onLogRead = null;
		delete(DATA);
		DATA.mkdirs();
	}

	static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				delete(c);
			}
		}
		f.delete();
	}

	static void append(String path, String... lines) throws IOException
	{
		File f = new File(DATA, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Globals that runs onLogRead, once, when a search reads its log: while the search runs. */
	public static class HookGlobals extends Globals
	{
		static Runnable onLogRead;

		@Override
		public String F_READ(String name)
		{
			Runnable hook = onLogRead;
			onLogRead = null;
			if (hook != null)
			{
				hook.run();
			}
			return super.F_READ(name);
		}
	}

	/** Cancels the running search as Back or the progress dialog's Cancel button does. */
	static void cancelSearch()
	{
		Dialog progress = ShadowDialog.getLatestDialog();
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		// cancel(true) interrupts the thread that runs the search, here the test's own
		Thread.interrupted();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<MainActivity> startMain()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Chooses a source from the start screen's menu and returns the text it shows. */
	static String search(MainActivity main, int index)
	{
		shadowOf(main).clickMenuItem(index);
		idle();
		return resultText(main);
	}

	/** Forgets every source's last search time, as if the wait between searches had passed. */
	static void waitPassed(Globals globals)
	{
		for (String key : globals.sharedPreferences.getAll().keySet())
		{
			if (key.startsWith("BBS_TIME_"))
			{
				globals.editor.remove(key);
			}
		}
		globals.editor.commit();
	}

	static String resultText(MainActivity main)
	{
		return ((EditText) main.findViewById(R.id.edtInput)).getText().toString();
	}

	static String lastDialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void clickDialogButton(int which)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}
}
