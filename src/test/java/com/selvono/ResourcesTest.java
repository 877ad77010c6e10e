package com.selvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources aapt builds: the ids of the first commit's R, and layouts that inflate. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** ExpressionUtil reads emoticon ids from the first commit's R: they must be the real ones. */
	@Test
	public void idsEqualTheFirstCommitR() throws Exception {
		int compared = 0;
		for (Class<?> built : cn.jomoo.imobile.R.class.getClasses()) {
			// Each built R inner class needs a same-named counterpart in the first commit's R, or
			// Class.forName throws.
			Class<?> given = Class.forName("com.selvono.xsimple.ijomoo.R$" + built.getSimpleName());
			for (Field f : built.getFields()) {
				if (f.getType() == int.class) {
					assertEquals(built.getSimpleName() + "." + f.getName(), given.getField(f.getName()).getInt(null),
							f.getInt(null));
					compared++;
				}
			}
		}
		// Stops a vacuous pass where no int fields were compared.
		assertEquals(true, compared > 600);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		for (Field f : cn.jomoo.imobile.R.layout.class.getFields()) {
			// attachToRoot false: the parent only supplies layout params, so the view comes back
			// unattached.
			assertNotNull(f.getName(), inflater.inflate(f.getInt(null),
					new FrameLayout(RuntimeEnvironment.getApplication()), false));
		}
	}
}
