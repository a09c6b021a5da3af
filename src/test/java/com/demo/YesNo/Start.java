/*
 * Launches YesNo under Robolectric through YesNoTest.launch, lays out and draws its window at 480
 * by 800 with YesNoTest.draw, and saves that bitmap as a PNG. It then prints the file's absolute
 * path.
 */
package com.demo.YesNo;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (mvn test leaves it out): launches YesNo as Android would, with the
 * device's part, and writes what the screen shows to target/YesNo.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The path is resolved against the working directory, so the target folder must already
		// exist or FileOutputStream throws.
		File png = new File("target/YesNo.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			YesNoTest.draw(YesNoTest.launch().get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen is at " + png);
	}
}
