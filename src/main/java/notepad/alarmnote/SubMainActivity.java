/*
 * Edits one text note kept as a file in the app's private storage, and schedules an alarm for it.
 * onCreate loads the note named by the launching intent through readFile into the two text fields;
 * when opened from an alarm it also vibrates, turns the screen on over the lock screen and asks
 * the user in a dialog. saveFile writes the note after the save menu item, after setAlarm, and
 * again on every onPause; the file holds an optional "AlarmKey=" line, then the title line, then
 * the content. Choosing a date calls onDateSet, which opens the time picker, whose choice reaches
 * onTimeSet and then setAlarm.
 */
package notepad.alarmnote;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class SubMainActivity extends ActionBarActivity implements
TimePickerDialog.OnTimeSetListener,DatePickerDialog.OnDateSetListener{
	Calendar setCalendar;
	TimePicker timePicker;
	/**
	 * Picker values held between callbacks: onDateSet fills the date, onTimeSet the time, and
	 * setAlarm reads all five; month_ is zero-based like Calendar.MONTH.
	 */
	private int year_;
	private int month_;
	private int day_;
	private int hour_;
	private int minutes_;
	/**
	 * Alarm time text, taken from the file's AlarmKey line by readFile or built by setAlarm; while
	 * it is null, saveFile writes no AlarmKey line.
	 */
	private String timeStr_=null;
	Vibrator vib;
	EditText eTxtTitle;
	EditText eTxtContent;

	String mFileName="";
	boolean mNotSave=false;	//削除時に保存しないフラグ
	boolean isMatch=false;	//選択したファイルが存在するか
	boolean alarmFlg=false;
	/**
	 * The file readFile found or saveFile last wrote; saveFile deletes it when the note is deleted
	 * or both fields are emptied.
	 */
	File matchFile=null;
	/**
	 * Name of the note's file in private storage; it stays null for a new note until the first
	 * save or alarm.
	 */
	String selectName=null;

	/**
	 * Filled by readFile from the file; setAlarm and saveFile read the text fields again instead
	 * of these.
	 */
	String title;
	String content;
	int notificationId;

    /**
     * SharedPreferences file and key that hold the pause counter used by showInterstitial.
     */
    final String NAME_ADMOB = "name_admob";
    final String KEY_INTER_COUNT = "key_inter_count";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_main);
		// Must run before onResume, because loadInterstitial uses mInterstitialAd.
		setInterstitial();
		eTxtTitle=(EditText)findViewById(R.id.eTxtTitle);
		eTxtContent=(EditText)findViewById(R.id.eTxtContent);

		//選択したファイル名を取得
		Intent intent=getIntent();
		// A null NAME means a new note; notificationId is the notification to cancel and is 0 when
		// the extra is absent.
		this.selectName=intent.getStringExtra("NAME");
		notificationId=intent.getIntExtra("intentId", 0);

		// Runs after both fields are found, because readFile writes into them; the alarm dialog
		// below also uses the title it loads.
		readFile();	//引数の名前のファイルを読み込む

		//Notificationからの呼び出し
		boolean screenFlag=intent.getBooleanExtra("isScreenIntent", false);
		if(screenFlag){
			//バイブレーションでアラームを知らせる
			vib=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// Even entries are pauses and odd entries vibrations: fourteen 1000 ms entries and six
			// 500 ms entries, 14000 + 3000 = 17000 ms in all; repeat index -1 plays the pattern
			// once.
			long[] pattern={1000,1000,1000,1000,1000,1000,
                    1000,1000,1000,1000,1000,1000,
                    1000,1000,500,500,500,500,500,500};
			//パターン（休止、動作、休止、動作、…）
	    	vib.vibrate(pattern,-1);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			// Not cancelable, so the user must choose: Yes stops vibration, cancels the
			// notification and leaves the note open; No stops vibration and closes the activity.
			new AlertDialog.Builder(SubMainActivity.this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(R.string.msg_alarm)
			.setIcon(R.drawable.icon_alarm_msg_3)
			.setPositiveButton(R.string.msg_yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopVib();
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					//Notificationの削除
					nm.cancel(notificationId);
				}
			})
			.setNegativeButton(R.string.msg_no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopVib();
					dialog.dismiss();
					finish();
				}
			}).create().show();
			//アラームサービスを停止
			Intent serviceIntent = new Intent(this, AlarmService.class);
			// The alarm service is stopped as soon as the dialog is shown, not when it is
			// answered.
			stopService(serviceIntent);
		}

		//新規作成時はタイトルを入力可能にする
		if(selectName==null){
			eTxtTitle.setFocusable(true);
			eTxtTitle.setFocusableInTouchMode(true);
			eTxtTitle.setEnabled(true);
			//画面遷移時にキーボードを表示する
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// A new note recreated after it was saved, e.g. on rotation, goes on with that file.
		if(savedInstanceState!=null&&selectName==null){
			selectName=savedInstanceState.getString("selectName");
			readFile();
		}

		//Updateの場合通知消す
		if(!screenFlag){
			// Opening a note normally also clears its notification; with no "intentId" extra this
			// cancels notification 0.
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			//Notificationの削除
			nm.cancel(notificationId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the name saveFile gave a new note, so onCreate reopens that file instead of making
		// a second timestamped one.
		outState.putString("selectName", selectName);
	}

	public void stopVib(){
		// vib is only assigned in onCreate's alarm branch, and the alarm dialog's buttons are what
		// call this.
		vib.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh ad is requested on each resume so showInterstitial in onPause may find one
		// loaded.
		loadInterstitial();
	}

	/**
	 * Looks for a regular ".txt" file in private storage whose name equals selectName; the first
	 * match fills the fields and returns, and with no match or a null name the fields stay as they
	 * are.
	 */
	public void readFile(){
		if(selectName!=null){
			String dir = getFilesDir().getPath();
			File[] fileSource = new File(dir).listFiles();
			Arrays.sort(fileSource,Collections.reverseOrder());
			for (int i = 0; i < fileSource.length; i++) {
				String name=fileSource[i].getName();
				//引数の名前と一致する場合
				if(name.equals(selectName)&&fileSource[i].isFile()&&name.endsWith(".txt")){
					isMatch=true;
					// saveFile writes the note back over this file, so it is never stored twice.
					matchFile=fileSource[i];
					// Reset so a failed read leaves only what was read before the error.
					title=null;
					content=null;
					InputStream in=null;
					try{
						in=this.openFileInput(name);
						BufferedReader reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
						// Sized by the file's byte count; a UTF-8 character takes at least one
						// byte, so the rest of the file fits.
						int length=(int)fileSource[i].length();
						char[] buf=new char[length];
						this.title=reader.readLine();
						if (title.startsWith("AlarmKey")) {
							// substring(9) drops the nine characters of "AlarmKey=", leaving the
							// time text saveFile wrote; the real title is then on the next line.
							timeStr_ = title.substring(9);
							title = reader.readLine();
						}
						// saveFile always writes at least one content character, a space when the
						// content was empty, so there is something here to read.
						int charsRead=reader.read(buf);
						content=new String(buf,0,charsRead);
						reader.close();
						in.close();
					}catch(Exception e){
						Toast.makeText(this, "File read error!", Toast.LENGTH_LONG).show();
						try{if(in!=null)in.close();}catch(Exception e2){}
					}
					eTxtTitle.setText(title);
					eTxtContent.setText(content);
					return;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_save:
			// onPause calls saveFile again after finish and writes over the same file.
			saveFile();
			finish();
			break;

		case R.id.action_alarm:
			showDatePickerDialog();
			break;

		case R.id.action_del:
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage(R.string.deleteMsg)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!mFileName.isEmpty())deleteFile(mFileName);
					// A saved note is removed by saveFile, which deletes matchFile when this flag
					// is set; the flag also stops the rewrite in onPause.
					mNotSave=true;
					// finish leads to onPause, where saveFile sees mNotSave and deletes matchFile
					// instead of writing.
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;

		default:

		}
		return super.onOptionsItemSelected(item);
	}

	//デートピッカーで選択した日付を取得
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		year_=year;
		month_=month;
		day_=day;
		// The date is kept in fields until the time picker reports back.
		showTimePickerDialog();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minutes) {
		hour_=hour;
		minutes_=minutes;
		setAlarm();
	}

	//アラーム設定処理
	private void setAlarm() {
		// The name is fixed before the PendingIntent is built, so the alarm carries the same file
		// name that saveFile writes below.
		if (selectName == null) {
			//保存と同時にアラームをセットした場合、日付でファイルを保存
			Date objectDate = new Date(System.currentTimeMillis());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmssSSS", Locale.JAPAN);
			selectName = simpleDateFormat.format(objectDate) + ".txt";
		}
		EditText eTxtTitle = (EditText) findViewById(R.id.eTxtTitle);
		String title = eTxtTitle.getText().toString();
		//Calendar型メンバ変数
		setCalendar = Calendar.getInstance();
		//選択された時刻をセットする
		setCalendar.set(Calendar.YEAR, year_);
		setCalendar.set(Calendar.MONTH, month_);
		setCalendar.set(Calendar.DATE, day_);
		setCalendar.set(Calendar.HOUR_OF_DAY, hour_);
		setCalendar.set(Calendar.MINUTE, minutes_);
		setCalendar.set(Calendar.SECOND, 0);
		setCalendar.set(Calendar.MILLISECOND, 0);
        // Uses the default locale; saveFile stores this text as the AlarmKey line.
        timeStr_ = new SimpleDateFormat("yyyy/M/d HH:mm").format(setCalendar.getTime());
		//メッセージを組み立てる
		String msgTitle = "[" + timeStr_ + "]" + getText(R.string.msg_setAlarm);
		//現在時刻のミリ秒を文字列として取得し、その下5桁をintentのIDに利用
		String keyStr = String.valueOf(new Date().getTime());
		// The last five digits of the current epoch milliseconds, 0 to 99999, serve as the request
		// code; a time ending in 00042 gives 42.
		int intentId = Integer.valueOf(keyStr.substring(keyStr.length() - 5));

		Intent intent = new Intent(getApplicationContext(),NotificationClass.class);
		intent.putExtra("selectName", selectName);
        intent.putExtra("intentId", intentId);
		//Notification時のタイトル
		intent.putExtra("title", title);
        // With FLAG_UPDATE_CURRENT, a PendingIntent matching this request code and intent gets its
        // extras replaced.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), intentId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// API 21 and up uses setAlarmClock, 19 and 20 setExact, older ones set, each with the same
		// trigger time.
		if (Build.VERSION.SDK_INT >= 21) {
            setAlarmLOLLIPOP(am, setCalendar.getTimeInMillis(), pendingIntent);
		} else if (Build.VERSION.SDK_INT >= 19) {
            setAlarmKITKAT(am, setCalendar.getTimeInMillis(), pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, setCalendar.getTimeInMillis(), pendingIntent);
		}
        Toast.makeText(getApplicationContext(), msgTitle,Toast.LENGTH_SHORT).show();
		// saveFile also runs again from onPause after finish. That second save writes over the same
		// file.
		saveFile();
		finish();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setAlarmLOLLIPOP(AlarmManager am, long triggerMillis, PendingIntent pendingIntent) {
		// No show intent is given, so the alarm clock info has no screen to open for the alarm.
		AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(triggerMillis, null);
		am.setAlarmClock(ac, pendingIntent);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setAlarmKITKAT(AlarmManager am, long triggerMillis, PendingIntent pendingIntent) {
		am.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent);
	}

	public void showDatePickerDialog(){
		DatePick datePick=new DatePick();
		datePick.show(getSupportFragmentManager(), "datePicker");
	}

	public void showTimePickerDialog(){
		// The picker's dialog reports to this activity's onTimeSet, not to the fragment.
		TimePickerFragment timePickerFragment=new TimePickerFragment();
		timePickerFragment.show(getSupportFragmentManager(), "timePicker");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, including the pause that follows finish, then counts the pause
		// toward an ad.
		saveFile();
		showInterstitial();
	}


	InterstitialAd mInterstitialAd;

	private void setInterstitial(){
		mInterstitialAd = new InterstitialAd(this.getBaseContext());
		mInterstitialAd.setAdUnitId(AdMobID);

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("debug", "onAdLoaded()");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdOpened() {
				Log.d("debug", "onAdOpened()");
			}

			@Override
			public void onAdLeftApplication() {
				Log.d("debug", "");
			}

			@Override
			public void onAdClosed() {
				Log.d("debug", "onAdClosed()");
			}
		});
	}

	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	public void showInterstitial() {
		//表示フラグを取得　6の倍数のみ表示する
		SharedPreferences preferences = getSharedPreferences(NAME_ADMOB, Context.MODE_PRIVATE );
		// The counter is stored with commit on every call; an ad shows on counts 6, 12, 18 and so
		// on, and a sixth pause with no ad loaded shows nothing until count 12.
		int count=preferences.getInt(KEY_INTER_COUNT,0);
		count++;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(KEY_INTER_COUNT,count);
		edit.commit();
		if ((count !=0)&&(count % 6== 0)) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {
				Log.d("debug", "Interstitial ad was not ready to be shown...... ");
			}
		}
	}

	private String AdMobID="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private InterstitialAd interstitialAd;
	private View viewAd=null;

	//ファイルを保存
	public void saveFile(){
		// Delete removes the note's file; a saved note is written over it in place.
		if(matchFile!=null&&mNotSave){
			// Only when Delete was chosen; the file is removed rather than rewritten.
			matchFile.delete();
		}
		//削除から押下されないば保存を実行
		if(!mNotSave){
			OutputStream out;
			EditText eTxtTitle=(EditText)findViewById(R.id.eTxtTitle);
			EditText eTxtContent=(EditText)findViewById(R.id.eTxtContent);
			String title=eTxtTitle.getText().toString();
			String content=eTxtContent.getText().toString();

			// If both fields are empty, nothing is written and an emptied saved note is deleted.
			if(title.isEmpty()&&content.isEmpty()){
				//保存前の画面に戻る
				if(matchFile!=null)matchFile.delete();
				// Leaves the editor without writing a file.
				finish();
			}else{
				// A blank field is saved as a single space, so the file always has a title line
				// and some content for readFile.
				if(title.isEmpty())title=" ";
				if(content.isEmpty())content=" ";
				if(selectName==null){
					//日付でファイル名を生成
					Date objectDate = new Date(System.currentTimeMillis());
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",Locale.JAPAN);
					// The pattern gives an 18-character timestamp name plus ".txt"; later saves
					// reuse it through selectName.
					selectName=simpleDateFormat.format(objectDate)+".txt";
				}

				try{
					// Opening in MODE_PRIVATE replaces the earlier contents of the file.
					out = this.openFileOutput(selectName, MODE_PRIVATE);
					PrintWriter writer=new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
					// Written first, since readFile only checks the first line for the AlarmKey
					// prefix.
					if (timeStr_ != null) {
						writer.println("AlarmKey=" + timeStr_);
					}
					writer.println(title);
					writer.print(content);
					writer.close();
		        	out.close();
		        	// Points matchFile at the written file so a later delete or emptied note
		        	// removes it.
		        	matchFile=getFileStreamPath(selectName);
		        }catch(Exception e){
		        	Toast.makeText(this, "File save error!", Toast.LENGTH_SHORT).show();
		        }
			}
		}
	}
}
