/*
 * Reads an NFC-V tag, has it answer a challenge from a remote server, and shows the result.
 * Foreground dispatch routes tag intents to onNewIntent, which starts an nfcprocess worker thread
 * when the tag lists NfcV. The worker reads the offline blocks and gets T1 from the server for the
 * tag UID. It drives the tag with T1, reads back AC3, and posts progress and one final message to
 * EHandler on the main looper. The message's what value chooses the result text, image and button,
 * and the goverify listener sends UID, Counter, AC3, Tag_Type and private_state to the server page
 * in a browser.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class verify extends Activity {
	private TextView TVresult,TVinfo;
	private Button goButton;
	private ImageView introImage;
	private LinearLayout OffLineDataLL;
	private ListView offlineListView;
	private String from;
	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	private int mCount = 0;
	private NfcV nfcVTag = null;
	private byte[] tagid = null;
	private String msg="";
	private ustag tagCommands;
	private nfcprocess np;
	private ProgressBar circleProgressBar ;
	/**
	 * Written by the worker thread and read later by EHandler and goverify; they are not cleared
	 * between reads, so they keep the last values until a new read overwrites them.
	 */
	String UID="",T1 ="",AC3="",Counter="";
	private String Verify_Type;
	private String private_state;
	private String Tag_Type;
	private String offlineDataKey;
	private List<Map<String, String>> value;
	private String offlineData;
	/**
	 * Both flags are set on the worker thread and read on the main thread; gotAc3 also decides
	 * whether onNewIntent accepts a new tag.
	 */
	private boolean gotOfflineData=false;
	private boolean gotAc3=false;
	private long StartTime;
	private long ProcessTime;
	private long AverageTime=0;
	private long time=0;
	private String action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.verify);
		
		circleProgressBar = this.findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		// The spinner stays hidden until onNewIntent starts a read.
		circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgress(0);
		
		
		introImage= this.findViewById(R.id.iVintro);
		TVresult=this.findViewById(R.id.TVresult);
		TVresult.setText(R.string.prompt01);
		TVinfo=this.findViewById(R.id.TVinfo);
		goButton=this.findViewById(R.id.BTNgo);
		goButton.setVisibility(View.GONE);
		OffLineDataLL=this.findViewById(R.id.OffLineDataLayout);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and then added by hand, so the offline-data block sits
		// inside OffLineDataLL, which onStart hides until there is data.
		View view1 = inflater.inflate(R.layout.offlinedatalayout, OffLineDataLL, false);
		OffLineDataLL.addView(view1);
		offlineListView= this.findViewById(R.id.listView1);
		offlineListView.setDivider(null);
		// 取得適配器
		mAdapter = NfcAdapter.getDefaultAdapter(verify.this);

		// 建立一個PendingIntent物件, 這樣Android系統才能在TAG Dispatch時呼叫這支APP
		mPendingIntent = PendingIntent.getActivity(verify.this, 0,
				new Intent(verify.this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		
		
		// 宣告一個IntentFilter物件, 過濾要攔截的NFC TAG Dispatch
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		try {
			ndef.addDataType("*/*");// 比對MIME type
		} catch (MalformedMimeTypeException e) {
			// addDataType throws only for a malformed MIME string; rethrowing it unchecked makes
			// onCreate fail at once.
			throw new RuntimeException("fail", e);
		}

		IntentFilter tech = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			tech.addDataType("*/*");// 比對MIME type
		} catch (MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		try {
			tech.addDataType("*/*");// 比對MIME type
		} catch (MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		// These filters and mTechLists are handed to enableForegroundDispatch in onResume.
		mFilters = new IntentFilter[] { ndef, tech , tag};

		// 宣告一個tag techs list
		mTechLists = new String[][] { new String[] { NfcF.class.getName() } };

	}
	@Override
	public void onStart(){
		super.onStart();
		// Clearing both flags on every start lets onNewIntent accept a tag again even if an
		// earlier read left gotAc3 set.
		gotOfflineData=false;
		gotAc3=false;
		Bundle bundle;
	        bundle=this.getIntent().getExtras();
	        if(null!=bundle){
	        	from=bundle.getString("FROM");
	            // When launched with this FROM extra, the tag intent kept in
	            // GlobalVariable.NFCintent is handled as if it had just been delivered.
	            if ("--MM##".equals(from))
					{
						GlobalVariable globalvariable=(GlobalVariable)getApplicationContext();
						onNewIntent(globalvariable.NFCintent);

					}
	        }	   
		action=this.getIntent().getAction();
		
		// onStart runs each time the activity becomes visible, so the launching intent is
		// cleared once it is processed: a later start doesn't read the tag again.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				onNewIntent(this.getIntent());
			
		}
		setIntent(new Intent());
		OffLineDataLL.setVisibility(View.GONE);
		// The offline notice prompt03 is shown only when there is no network; the worker checks
		// the network again before contacting the server.
		if(utility.isOnline(getApplicationContext())){
			TVinfo.setVisibility(View.GONE);
		}else{
			TVinfo.setVisibility(View.VISIBLE);
			TVinfo.setText(R.string.prompt03);
		}
	}
	
	@Override
	public void onResume() {
		// Dispatch is active only between onResume and onPause, so tags reach this activity only
		// while it is in the foreground.
		super.onResume();
		// 系統有偵測到TAG DISCOVERED時的Intent, 交接PendingIntent來處理即可.
		mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
				mTechLists);

	}

	@Override
	public void onPause() {
		// Foreground dispatch must be disabled before the activity leaves the foreground, which is
		// why this pairs with the enable call in onResume.
		super.onPause();
		// 暫停偵測TAG
		mAdapter.disableForegroundDispatch(this);

	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		// New tags are ignored while a read runs and while gotAc3 is true, which lasts from a
		// successful read until the handler runs case 1 or case 2, or until onStart resets it.
		if (!gotAc3 && (np == null || !np.isAlive())) {
			gotAc3=false;
			gotOfflineData=false;
			goButton.setVisibility(View.GONE);
			circleProgressBar.setVisibility(View.VISIBLE);
			introImage.setVisibility(View.GONE);
			TVresult.setText(R.string.prompt07);
		action = intent.getAction();

		// 系統有TAG偵測到, 並和我們APP設定的filter符合
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			
			// E: type
			// information
			Tag tagFromIntent = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// binarySearch needs a sorted array, so the tech list is sorted first; a non-negative
			// pos means NfcV is among the tag's technologies.
			String[] TL = tagFromIntent.getTechList();
			Arrays.sort(TL);
			msg = "";
		    nfcVTag=NfcV.get(tagFromIntent);
			int pos = Arrays.binarySearch(TL, "android.nfc.tech.NfcV");
			if (pos >= 0) {
				//Got tag	
				nfcVTag=NfcV.get(tagFromIntent);
				// The worker thread reads tagCommands from this field, so the field must be set
				// before np.start().
				tagCommands=new ustag(nfcVTag);
				np=new nfcprocess();
				np.start();
			
			}else{
				// Without NfcV no thread starts, and the user gets warning11 and a button back to
				// the main screen.
				msg=msg+getString(R.string.warning11);
				circleProgressBar.setVisibility(View.GONE);
				TVresult.setText(msg);
				goButton.setVisibility(View.VISIBLE);
				goButton.setText(R.string.BTNreturnMM);
				goButton.setOnClickListener(returnMM);
			}
		
		}else{
			// For any other action, the action string itself is shown as the result text.
			msg = action;
		}
		TVresult.setText(msg);
		}
	}
	
	
	
	/**
	 * Built on the main looper, so it may touch views. The what codes are 3 for a progress line
	 * only, 1 for a read that ended normally, 2 for a failure with no button, and 4 for a message
	 * with a return button.
	 */
	class EHandler extends Handler {
		
		public EHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg){ 
			// Every message from nfcprocess carries a String in obj, which is cast here.
			Log.i("hM1",(String)msg.obj);
			Log.i("hM2",Integer.toString(msg.what));
			// This runs for every message once gotOfflineData is set, progress messages included.
			// The offline list is rebuilt each time, and the switch below then rewrites the result
			// text.
			if (gotOfflineData) {
				try {
					if(offlineData!=null)
					{	
						OffLineDataLL.setVisibility(View.VISIBLE);
						
						// The key decides how offlineData is split into rows; each row map
						// supplies Title and Content to textView1 and textView2.
						value=OffLineData.getAL(offlineDataKey, offlineData);
						String[]  ContentItem=  {"Title","Content"};
						SimpleAdapter simpleAdapter= new SimpleAdapter(verify.this,value,R.layout.offlinedata,ContentItem,new int[] {R.id.textView1, R.id.textView2});  
						offlineListView.setAdapter(simpleAdapter);
					}
				} catch (Exception e) {
					e.printStackTrace();	
				}
				// The switch sets the text again for every what value except case 1 without
				// gotAc3, where the text stays empty.
				TVresult.setText("");
			}
			
			switch (msg.what) {
			case 1:
				circleProgressBar.setVisibility(View.GONE);
				introImage.setVisibility(View.GONE);
				if(gotAc3){
					
					// Only the second-prefix path in nfcprocess can produce "0808" (ResCod "08"
					// gives "08"+"08"); the first-prefix path stores just two characters of PSTT.
					if(private_state.equals("0808")){
						TVresult.setText(verify.this.getString(R.string.warning16));
						introImage.setVisibility(View.VISIBLE);
						introImage.setImageResource(R.drawable.yellow);
						goButton.setVisibility(View.VISIBLE);
						goButton.setText(R.string.BTNreturnMM);
						goButton.setOnClickListener(returnMM);
						
					}else{
						TVresult.setText((String) msg.obj);
						goButton.setVisibility(View.VISIBLE);
						goButton.setText(R.string.BTNreturnMM);
						goButton.setOnClickListener(returnMM);
						// These two calls replace the text and listener set just above, so the
						// button ends up opening the verification page through goverify.
						goButton.setText(R.string.prompt06);
						goButton.setOnClickListener(goverify);
					}
				}else{
					goButton.setVisibility(View.VISIBLE);
					goButton.setText(R.string.BTNreturnMM);
					goButton.setOnClickListener(returnMM);
				}
				// Clearing the flag here is what lets onNewIntent accept the next tag.
				gotAc3=false;
				break;
			case 2:
				gotAc3=false;
				goButton.setVisibility(View.GONE);
				circleProgressBar.setVisibility(View.GONE);
				TVresult.setText((String) msg.obj);
				break;

			case 3:
					TVresult.setText((String) msg.obj);
				break;
			case 4:
				circleProgressBar.setVisibility(View.GONE);
				TVresult.setText((String) msg.obj);
				goButton.setVisibility(View.VISIBLE);
				goButton.setText(R.string.BTNreturnMM);
				goButton.setOnClickListener(returnMM);
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Runs one whole tag read off the main thread; stats carries the what code for EHandler and
	 * msg the text, and msg is the same activity field onNewIntent writes.
	 */
	class nfcprocess extends Thread{
		private EHandler mHandler;
		public void run(){
			//取得加入主執行緒的MessageQueue的Looper
			Looper mainLooper = Looper.getMainLooper();
			//建立Handler
			mHandler = new EHandler(mainLooper);
			
			int stats=3;
			
			try {
				msg="\u96e2\u7dda\u8cc7\u6599\u8b80\u53d6\u4e2d...";
				// The handler reads only what and obj; the two 1 arguments are not read.
				Message m1 = mHandler.obtainMessage(stats, 1, 1,msg);
				mHandler.sendMessage(m1);
				String OffLineDataKey=utility.getHexString(tagCommands.RSB(17));
				// The two substrings keep hex characters 4 to 7 of block 17, e.g. "0011223344"
				// gives "223344" and then "2233". A response shorter than 8 characters throws here
				// and ends in the catch with warning07.
				OffLineDataKey=OffLineDataKey.substring(4);
				OffLineDataKey=OffLineDataKey.substring(0,4);
				offlineDataKey=utility.RearrangeData(OffLineDataKey);
				Log.i("ODK", offlineDataKey);
				// Offline blocks, starting at block 0, are read only for these two keys. offlineData
				// then feeds the list in EHandler.
				if (offlineDataKey.equals("0001")||offlineDataKey.equals("0002")) {
					offlineData=utility.getHexString(tagCommands.RMBbyRSB(0, 14));
					gotOfflineData=true;
				}
				
				UID = tagCommands.getUID();
				Log.i("UID",UID);

				if(utility.isOnline(getApplicationContext())){
					stats=3;
					msg = getString(R.string.prompt04);
					Message m = mHandler.obtainMessage(stats, 1, 1,msg);
					mHandler.sendMessage(m);
					
					// The server must answer within 1000 ms, or the read stops with prompt35 and a
					// return button.
					if(utility.isConnectedToServer(verify.this.getString(R.string.CAurl), 1000)){
					T1 = utility.getT1(verify.this.getString(R.string.CAurl),UID);

					// A usable T1 has exactly 20 characters; "110" maps to warning09, and any
					// other reply is shown after warning10.
					if (T1.length() != 20) {
						if(T1.equals("110")){
							msg = getString(R.string.warning09);
							}else
							msg = getString(R.string.warning10)+ T1;
						stats= 2;
					}else{
						stats=3;
						msg = getString(R.string.prompt05);
						Message message = mHandler.obtainMessage(stats, 1, 1,msg);
						mHandler.sendMessage(message);
						
						String clk = "";
						String SignatureResponse = "";
						String _TestUID = "e033050000";
						String _1stUID = "e033050004";
						String _2ndUID = "e033060004";
						
						// indexOf(...)==0 means the UID starts with that prefix; two prefixes take
						// this path, a third takes the next, and any other UID gets warning11.
						if (UID.indexOf(_1stUID)==0 || UID.indexOf(_TestUID)==0){
							Log.i("v","1st");
							StartTime = System.currentTimeMillis();
							// T1 goes to the tag with command "01" and then "02"; each must answer
							// "00", or ResponseMSG turns the code into the failure text.
							clk = tagCommands.cmdWithRetryFunction("01",0x12,utility.hexstr2byte(utility.RearrangeData(T1)));
							if(clk.equals("00")){
							SignatureResponse = tagCommands.cmd("02");
								if (SignatureResponse.equals("00")){
									AC3 = utility.getHexString(tagCommands.RMBbyRSB(18, 2));
									
									ProcessTime=System.currentTimeMillis()-StartTime;
									Log.i("1st ProcessTime", Long.toString(ProcessTime));
									
									// AC3 is the first 20 hex characters of blocks 18 and 19 after
									// RearrangeData; on this path it is accepted only if it
									// contains "00000000".
									AC3 = utility.RearrangeData(AC3.substring(0, 20));
									if (AC3.length()==20&&AC3.indexOf("00000000") >= 0){
										String PSTT = tagCommands.getPSTT();
										// PSTT is split by position: characters 0-1 become
										// private_state and 2-3 become Tag_Type.
										private_state=PSTT.substring(0,2);
										Tag_Type=PSTT.substring(2,4);
										Log.i("PSTT", PSTT);
										Log.i("Tag_Type", Tag_Type);
										Log.i("private_state", private_state);
										msg="\n" +verify.this.getString(R.string.prompt08)+"\n\n"+
										AC3+"\n";
										Counter = tagCommands.getCounter();
										gotAc3=true;
										stats = 1;
									}else{
									msg = getString(R.string.warning08);
									stats = 2;
									}
									
								}else{
									msg =utility.ResponseMSG(verify.this, "02", SignatureResponse);
									
									stats = 2;
								}
							 }else {
									msg = utility.ResponseMSG(verify.this, "01",clk)+":"+clk;
									
									stats = 2;
									}
							
							
						} else if (UID.indexOf(_2ndUID)==0) {
							Log.i("v","2nd");							
							
							StartTime = System.currentTimeMillis();
							// On this path T1 plus "0002" is written from block 23, and the four
							// blocks from 23 are read back as the answer.
							tagCommands.WMBbyWSB(23, utility.hexstr2byte(utility.RearrangeData(T1 + "0002")));
							String Blocks=utility.getHexString(tagCommands.RMBbyRSB(23, 4));

							ProcessTime=System.currentTimeMillis()-StartTime;
							Log.i("2nd ProcessTime", Long.toString(ProcessTime));
							
							Log.i("Blocks", Blocks);
							// Fixed hex offsets: ResCod is 2-3, AC3 is 4-23, Counter is 24-31 and
							// Verify_Type is 32-33. At least 34 characters are needed, or a
							// substring throws into the catch.
							String ResCod = Blocks.substring(2,4);
							AC3=utility.RearrangeData(Blocks.substring(4,24));
							Counter=utility.RearrangeData(Blocks.substring(24,32));
							Tag_Type="00";
							Verify_Type=utility.RearrangeData(Blocks.substring(32,34));
							if (ResCod.equals("08")) {
								private_state ="08" + ResCod;
							}else {
								private_state = Verify_Type + ResCod;
							}
							// On this path AC3 is accepted only if it contains no "0000".
							if (AC3.length()==20&&AC3.indexOf("0000") < 0) {
								// This detailed text only goes to the log; msg is replaced right
								// after with the user-facing AC3 line.
								msg = "Tag UID:" + UID + "\n\n" + "Block Data:" + Blocks
										+ "\n\n" + "ResCod: " + ResCod + "\n" + "Counter: "
										+ Counter + "\n" + "T1: " + T1 + "\n" + "Tag_Type: " + Tag_Type + "\n" +   
										"AC3: " + AC3  + "\n\n";
								Log.i("2st RFIC", msg);
								
								stats=1;
								msg="\n" +verify.this.getString(R.string.prompt08)+"\n\n"+
										AC3+"\n";
								gotAc3=true;
							}else{
								msg=getString(R.string.warning08);
								Log.i("AC3check",AC3);
								stats=2;
							}
						} else {
							stats=4;
							msg = getString(R.string.warning11);
						}
						
					}
					}else{
						stats=4;
						msg = getString(R.string.prompt35);
					}
				}else {
					stats=4;
					msg = getString(R.string.prompt21);
				}
			

			} catch (Exception e) {
				// Any failure during the read, including a short block or a tag error, becomes
				// warning07 with what 2.
				e.printStackTrace();
				msg = getString(R.string.warning07);
				Log.i("Exception", e.toString());
				stats=2;

			}finally{
				// The finally block always closes the tag, gives vibration and sound feedback, and
				// sends the final message, so the UI always leaves the progress state.
				tagCommands.close();
				Vibrator vibrator = (Vibrator) getApplication()
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				SoundManager.playSound(1, 1);
	
			
				Message message = mHandler.obtainMessage(stats, 1, 1,msg);
				mHandler.sendMessage(message);
			}
	}
}


	private View.OnClickListener returnMM = new View.OnClickListener() {    @Override    
	public void onClick(View v) {     
		Intent intent = new Intent(verify.this,MainActivity.class);     
		// CLEAR_TOP removes the activities above an existing MainActivity before it is shown, and
		// finish() also closes this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
		startActivity(intent);     
		finish();    }  
	};
	
	private View.OnClickListener goverify = new View.OnClickListener() {    @Override    
		public void onClick(View v) {
			Resources res=getResources();  
			Configuration conf=res.getConfiguration();
			// Language plus country with no separator, e.g. "en" and "US" give "enUS".
			String lan=conf.locale.getLanguage()+conf.locale.getCountry();
			String url=verify.this.getString(R.string.CAurl)+"u/u.jsp?uid="+UID+"&c="+Counter+"&ac3="+AC3+"&lan="+lan+"&k="+Tag_Type+"&de="+private_state+"&f=00&so=m";
			Log.i("url", url);
			Uri uri = Uri.parse(url); 
			// ACTION_VIEW hands the URL to whatever app handles it, usually a browser; this
			// activity then resets its prompt and finishes.
			Intent it = new Intent(Intent.ACTION_VIEW,uri);   
			startActivity(it);
			TVresult.setText(R.string.prompt01);
			goButton.setVisibility(View.INVISIBLE);
			finish();
			}  
	};
}
