/*
 * Runs a full-screen yes/no picker: a magnetic-field sensor listener waits for a fast change in
 * readings while x lies between -46 and -20 and z is negative, then reset picks a random answer
 * and face, plays the matching sound and redraws the custom view. The static purchase flag
 * isBuyFull is loaded from a private file at start, hides the banner once set, and is saved after
 * a successful payment. Until it is set, each new answer reloads the ad and about half the time
 * shows a dialog whose positive button starts a payment. The view only reads the static decide and
 * face fields, so reset must set them before invalidate is called.
 */
package com.demo.YesNo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fortumo.android.PaymentActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YesNo extends PaymentActivity
{

	static final boolean TEST_ADVER = false;
	
	static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	static String SEND_DATA_URL = "http://vendor.example/test/db_query.php?game_id=5";
	static boolean isBuyFull = false;
	public SensorManager mSensorManager;
	private SampleView mSampleView;
	public static Context mContext;
	private static MediaPlayer mMediaPlayerYes,mMediaPlayerNo;
	public static AdView mAd;
	private static AdRequest mAdRequest;
	
	
	/**
	 * Time in milliseconds of the last processed sensor event; starting at zero lets the first
	 * event pass the 100 ms throttle, with deltas measured from the zeroed old_x, old_y and old_z.
	 */
	static long lastUpdate = 0;
	static float old_x = 0, old_y = 0, old_z = 0;

	static boolean AdMobSW = false;

	/**
	 * 0 means YES drawn on white, 1 means NO drawn on black.
	 */
	static int decide = 0;
	/**
	 * Index into face_yes or face_no; reset only produces values 0 to 9.
	 */
	static int face = 0;
	static int accu = 0;
	static int gw, gh;


	/**
	 * Drawn in red below the answer when decide is 0, chosen by face.
	 */
	final static String[] face_yes = {
		"\\ ( ^  __  ^ ) /",	//1
		"\ufe4c\u25cb\ufe4b",	//2
		"∩__∩y",				//3
		"~^o^~",				//4
		"(*^‧^*)",				//5
		"*\\ ( ^ v ^ )/*",		//6
		"(~^O^~) ",				//7
		"p( ^ O ^ )q",			//8
		"(≧◇≦)", 				//9
		"(○^～^○) ",			//10
	};

	/**
	 * Drawn in blue below the answer when decide is 1, chosen by face.
	 */
	final static String[] face_no = {
		"( >  O  < )",			//01
		"（*+﹏+*） ",			//02
		"〒_〒 ",				//03
		"\\(╯-╰)/ ",			//04
		"（ˇˍˇ）",				//05
		"( ⊙ o ⊙ ) ",			//06
		"(~>__<~) ",			//07
		"-︵-",					//08
		"o_o",					//09
		"(+_+)",				//10
		"(＝^ ^＝) ",			//11
		"(*^︹^*)",				//12
	};


	private SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {

			long curTime = System.currentTimeMillis();

			long diffTime = (curTime - lastUpdate);
			// Events less than 100 ms apart are dropped before the old values are updated, so
			// every delta spans at least 100 ms.
			if (diffTime < 100)
				return;
			lastUpdate = curTime;

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			float deltaX = x - old_x;
			float deltaY = y - old_y;
			float deltaZ = z - old_z;

			// Distance between readings per millisecond, scaled by 10000; a change of 12 over 100
			// ms gives 12 / 100 * 10000 = 1200, which passes the 1000 threshold, so at 100 ms the
			// change must exceed 10.
			float speed = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
					/ diffTime * 10000;
			if (speed > 1000 )
			{
				// a fast enough change inside this range picks a new answer
			if ( x > -46  && x < -20 && z < 0) {
					reset();
					mSampleView.invalidate();
				}
			}


			// Stored after every processed event, whether or not it triggered, so the next delta
			// is always against the latest reading.
			old_x = x;
			old_y = y;
			old_z = z;
					
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	

	void reset() {
		// Truncates a 0–99 value and keeps its low bit; a random value of 0.437 gives 43, which is
		// odd, so decide becomes 1 and NO is shown.
		decide = (int) (Math.abs(Math.random() * 100)) & 1;
		face = (int) (Math.abs(Math.random() * 100)) % 10;
		if (decide == 0) {
			mMediaPlayerYes.start();
		}
		else {
			mMediaPlayerNo.start();
		}
		accu = 60;
		if (isBuyFull == false) {
			// Values 0 to 49 out of 0 to 99 open the dialog, so roughly half of all new answers
			// offer the purchase.
			if ((int) ( Math.abs(Math.random() * 100) % 100) < 50) {
				show_dialog(0);
			}
			// Each new answer requests a fresh ad while the full version is not bought.
			mAd.loadAd(mAdRequest);	
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// no info bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locked to portrait so the view's size, and the sensor axis range used as a trigger, stay
        // fixed.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		RelativeLayout layout = new RelativeLayout(this);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		mSampleView = new SampleView(this);
		layout.addView(mSampleView);
		
		// Must run after SampleView is built, because its constructor sets mContext, which
		// open_data_RMS uses to build the file path.
		load_game();
		
		mMediaPlayerYes = new MediaPlayer();
		// Any failure while loading the sound is ignored and leaves this player unprepared.
		try {
			mMediaPlayerYes.reset();
			AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.yes);
			mMediaPlayerYes.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mMediaPlayerYes.prepare();
		} catch (Exception e) {}
		
		mMediaPlayerNo = new MediaPlayer();
		try {
			mMediaPlayerNo.reset();
			AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.no);
			mMediaPlayerNo.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mMediaPlayerNo.prepare();
		} catch (Exception e) {}
		
		mAdRequest = new AdRequest();
		mAd = new AdView(this, AdSize.BANNER,MY_AD_UNIT_ID);
		// The banner is hidden at start when the saved flag says the full version was bought.
		if (isBuyFull)
			mAd.setVisibility(View.GONE);
		else
			mAd.setVisibility(View.VISIBLE);
		mAd.setAdListener(new AdListener()  {

			public void onDismissScreen(Ad ad) {
				
			}

			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				Log.d("YesNoDecide", "fail ad " + errorCode.toString());
			}

			public void onLeaveApplication(Ad ad) {
				
			}

			public void onPresentScreen(Ad ad) {
				
			}

			public void onReceiveAd(Ad ad) {
				Log.d("YesNoDecide", "receive ad");
				
			}
			
		});
		layout.addView(mAd);
		
		
		setContentView(layout);
		mAd.loadAd(mAdRequest);
		

	}

	@Override
	protected void onResume() {
		
		// Expects at least one magnetic-field sensor and registers for the first one listed, at
		// game rate.
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(mSensorListener,sensors.get(0),SensorManager.SENSOR_DELAY_GAME);
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onResume so no sensor events arrive while the activity is
		// stopped.
		mSensorManager.unregisterListener(mSensorListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static players are nulled after release so a second destroy does not release them
		// again.
		if (mMediaPlayerYes != null) {
			mMediaPlayerYes.release();
			mMediaPlayerYes = null;
		}
		if (mMediaPlayerNo != null) {
			mMediaPlayerNo.release();
			mMediaPlayerNo = null;
		}
	}
	
	/**
	 * Reads the purchase flag from byte 1 of the data file; a newly created file holds only zeros
	 * and open_data_RMS returns false for it, so the flag keeps its current value.
	 */
	void load_game() {
		byte data[] = new byte[256];

		if (open_data_RMS("YesNoData")) {
			read_data_RMS(data, 256);
			// Only a byte equal to 1 counts as bought; any other value means not bought.
			if (data[1] == 1)
				isBuyFull  = true;
			else
				isBuyFull = false;
			
		}

		data = null;
	}
	
	void save_game() {
		byte data[] = new byte[256];

		// Called to set gFile and create the file if needed; the result is ignored because the
		// write below replaces the contents anyway.
		open_data_RMS("YesNoData");
		if (isBuyFull == false)
			data[1] = 0;
		else
			data[1] = 1;
		// The file becomes 256 bytes, all zero except the flag at index 1.
		write_data_RMS(data, 256);
		data = null;
	}
	
	//RMS operation
	public static final int _isFile = (1);
	/**
	 * Bit flags OR-ed into isFile: bit 0 set when the file already existed, bit 1 when it was
	 * found or created, bit 2 on each open_data_RMS call.
	 */
	public static final int _isFileOp = (1<<1);
	public static final int _isFileIn = (1<<2);
	public static final int _isFileSd = (1<<3);
	/**
	 * Bits are only ever OR-ed in here, never cleared, so once a file has been found to exist,
	 * later opens keep reporting it as existing.
	 */
	public static int isFile = (0);
	private static FileOutputStream fos = null;
	private static FileInputStream fis = null;
	/**
	 * Path set by open_data_RMS and used by read_data_RMS and write_data_RMS, so one of the opens
	 * must come first.
	 */
	private static String gFile = null;
	public boolean open_data_RMS(String filename) {
		gFile = mContext.getFilesDir() + "/" + filename;
		int ok = open_file(gFile);
		isFile |= (_isFileIn);
		return (ok & _isFile) != 0;

	}
	/**
	 * Checks for the file by opening and closing an input stream; if it is missing, creates it
	 * filled with 1024 zero bytes.
	 */
	private int open_file(String file) {
		boolean exists = true;
		try {
			fis = new FileInputStream(file);
			fis.close();
		} catch (FileNotFoundException e) {
			exists = false;
		} catch (IOException e) {
			exists = false;
		}
		if (fis == null)
			exists = false;
		if (fis != null && exists) {
			fis = null;
			isFile |= _isFile;
			isFile |= _isFileOp;
		} else if (!exists) {
			// The flag is reused here to record whether the file was created.
			exists = true;
			try {
				fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte a[] = new byte[1024];
				bos.write(a, 0, a.length);
				bos.close();
				fos.close();
				a = null;
			} catch (FileNotFoundException e) {
				exists = false;
			} catch (IOException e) {
				exists = false;
			}
			if (fos == null)
				exists = false;
			if (fos != null && exists) {
				fos = null;
				isFile |= _isFileOp;
			}
		}
		return isFile;
	}	
	public void close_data_RMS() {
	}
	/**
	 * Replaces the whole file with the first size bytes of Buf; I/O errors are ignored.
	 */
	public void write_data_RMS(byte Buf[], int size) {
		try {
			fos = new FileOutputStream(gFile);
			if (fos != null) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				bos.write(Buf, 0, size);
				bos.close();
				fos.close();
			}
		} catch (IOException e) {
		}
		fos = null;
	}
	public void read_data_RMS(byte Buf[], int size) {
		try {
			fis = new FileInputStream(gFile);
			if (fis != null) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				// A single read may return fewer than size bytes; any bytes it does not fill keep
				// their earlier contents.
				bis.read(Buf, 0, size);
				bis.close();
				fis.close();
			}
		} catch (IOException e) {
		}
		fis = null;
	}
	
	
	
	/**
	 * type indexes hit_str, so only 0 and 1 are valid; reset always passes 0.
	 */
	void show_dialog(int type) {
		
		if (isBuyFull == false) {
		
			String []market_links = {
					"market://details?id=com.paid.IQScanner",
					"market://details?id=com.demo.PantyScanner",
			};
			String hit_str[] = {
									"Do you want remove the AD ?",
									"Trial the PantyScanner ?",
								};
			
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        // Only the positive button acts; the negative button simply closes the dialog.
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			            //Yes button clicked
			        	YesNo.this.makePayment();

			            break;
			
			        }
			    }
			};
	
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the back key cannot close it and one of the two buttons must be
			// pressed.
			builder.setMessage("\n" + hit_str[type] + "\n").setPositiveButton("GO!", dialogClickListener)
			    .setCancelable(false)
			    .setNegativeButton("Thanks", dialogClickListener)
			    .setTitle("FREE TRIAL")
			    .show();
		
		
		}

	}
	
	@Override
	protected void onPaymentCanceled(String product) {
        Toast.makeText(this, "Payment canceled by user", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onPaymentFailed(String product) {
        Toast.makeText(this, "Payment failed", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onPaymentPending(long messageId, String product) {
        Toast.makeText(this, "Payment not confirmed", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onPaymentSuccess(String productId, String priceAmount, String priceCurrency, String creditAmount, String creditName) {
		// Sets the flag and hides the ad, sends the notice, then saves, so the purchase is kept
		// across restarts.
		isBuyFull = true;
		mAd.setVisibility(View.GONE);
        send_data();
		save_game();
        Toast.makeText(this, "Payment success", Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Sends a blocking GET to the fixed URL on the calling thread; the response and any exception
	 * are ignored.
	 */
	void send_data() {
		try { 
		    HttpClient hc = new DefaultHttpClient();
		    hc.execute(new HttpGet(SEND_DATA_URL));
		} catch (Exception e) {}
	}
	private static class SampleView extends View {


		int sensors = 0;

		float orient_old = 0;
		
		public SampleView(Context context) {
			super(context);

			setFocusable(true);

			// Passes the activity context to the static mContext used by the file helpers.
			YesNo.mContext = context;
		}

		@Override
		protected void onDraw(Canvas canvas) {

			gw = canvas.getWidth();
			gh = canvas.getHeight();
			
			if (decide == 0)
				canvas.drawColor(Color.WHITE);
			else 
				canvas.drawColor(Color.BLACK);
			
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			
			if (decide == 0)
				p.setColor(Color.BLACK);
			else
				p.setColor(Color.WHITE);
		    p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
			p.setTextSize(42);
			p.setTextAlign(Paint.Align.CENTER);
			
			String str;
			if (decide == 0)
				str = "YES !!";
			else
				str = "NO !!";

			
			// Text of size 42 is centered horizontally, with the answer 40 px above the middle and
			// the face 80 px below it.
			float ox = (canvas.getWidth()/2);
			float oy = (canvas.getHeight()/2);
			canvas.drawText(str, ox, oy - 40, p);
			 
			p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
			if (decide == 0) {
				p.setColor(Color.RED);
				canvas.drawText(face_yes[face], ox, oy + 80, p);
			}
			else {
				p.setColor(Color.BLUE);
				canvas.drawText(face_no[face], ox, oy + 80, p);
			}
			
		}
	}
}
