/*
 * Shows car thumbnails and, on a tap, loads that car into the CarDisplayView side of a
 * ViewSwitcher, starts an in-app purchase, or opens the store page. The drawable id in each row's
 * tag decides which: getView picks the locked or unlocked image from car_images by the unlocked
 * flag, and processClick switches on that id. A successful purchase sets unlocked, stores it in
 * shared preferences for onCreate to read next launch, and refreshes the list. The billing service
 * is bound in onCreate and unbound in onDestroy only if it connected.
 */
package com.zenleno.supercarsounds;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.vending.billing.IInAppBillingService;

public class CarListActivity extends Activity {

	private final int NULL_RESOURCE_ID = 0;
	private final int CALL_IAP = 4097;
	public final String INAP_PURCHASE = "com.zenleno.supercarsounds.purchased"; 
	public final String PREF_NAME = "SHARED_CAR";
	public final String PREF_UNLOCKED = "unlocked";
	ListView carList;
	CarDisplayView carDisplay;
	ViewSwitcher viewSwitcher;
	IInAppBillingService mService;
	/**
	 * True while the list is showing; onPause and the back button use it to return there and stop
	 * the animator.
	 */
	boolean isMenu = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_car_list);
		unlocked = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(PREF_UNLOCKED, false);
		carList = findViewById(R.id.car_list);
		carList.setAdapter(carListAdapter);
		
		carDisplay = findViewById(R.id.carDisplayView);
		viewSwitcher = findViewById(R.id.viewSwitcher);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isMenu = true;
				 carDisplay.stopAnimator();
				 viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(CarListActivity.this, R.anim.slide_in_right));
				 viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(CarListActivity.this, R.anim.slide_out_left));
				 viewSwitcher.showPrevious();
			}
		});
		
		// mService stays null until onServiceConnected runs, so a purchase tapped before then ends
		// in the "Purchase failed!" toast.
		Intent serviceIntent =new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Leaving while a car is shown stops the animator, freeing its bitmaps and players, and
		// switches back to the list.
		if (!isMenu)
		{
			isMenu = true;
			 carDisplay.stopAnimator();
			 viewSwitcher.showPrevious();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
	
	// second entry is the locked image, NULL_RESOURCE_ID if the car has none
	private final int[][] car_images = new int[][] {
			new int[] {R.drawable.car1, NULL_RESOURCE_ID},
			new int[] {R.drawable.car2, NULL_RESOURCE_ID},
			new int[] {R.drawable.car3, R.drawable.car3_locked},
			new int[] {R.drawable.car4, R.drawable.car4_locked},
			new int[] {R.drawable.car5, NULL_RESOURCE_ID},
	}; 
	
	class CarListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return car_images.length;
		}

		@Override
		public Object getItem(int position) {
			return car_images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row gets a tag holding its image view and car_id, with a click listener that
			// reads the tag at click time, so a recycled row reports the car it shows now.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.car_list_item, null);
				CarItemTag tag = new CarItemTag();
				tag.mImage = convertView.findViewById(R.id.image_car);
				tag.car_id = NULL_RESOURCE_ID;
				convertView.setTag(tag);
				tag.mImage.setTag(tag);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						if (tag instanceof CarItemTag)
						{
							CarItemTag ctag = (CarItemTag)tag;
							processClick(ctag.car_id);
						}
					}
				});
			}
			
			CarItemTag tag = (CarItemTag)convertView.getTag();
			int[] images = (int[])getItem(position);
			// Index 1 is the locked image and cars without one fall back to index 0; car 3 while
			// locked gives car3_locked, which processClick treats as a purchase.
			int car_id = images[unlocked ? 0 : 1];
			if (car_id == NULL_RESOURCE_ID)
				car_id = images[0];	
			// The tag starts at NULL_RESOURCE_ID, so a new row always sets its image and a
			// recycled row reloads only when the id differs.
			if (tag.car_id != car_id)
			{
				tag.car_id = car_id;
				tag.mImage.setImageResource(car_id);
			}

			return convertView;
		}
		
		class CarItemTag
		{
			int car_id;
			ImageView mImage;
		}
	}
	
	CarListAdapter carListAdapter = new CarListAdapter();

	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	 void startCar(final String folder, final int car_no)
	 {
		 // Indeterminate, non-cancelable dialog shown while setCar loads frames and sounds on a
		 // new thread.
		 final ProgressDialog loadingDialog = ProgressDialog.show(this, "Loading", "Loading car...", true, false);
		 new Thread() {
			 public void run() {
				 isMenu = false;
				 carDisplay.setCar(folder, car_no);
		         viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(CarListActivity.this, android.R.anim.slide_in_left));
				 viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(CarListActivity.this, android.R.anim.slide_out_right));
				 
				 loadingDialog.dismiss();
				 
				 // Switching views and starting the animator run on the UI thread, only after
				 // setCar has returned, so the car is loaded first.
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						viewSwitcher.showNext();
						carDisplay.startAnimator();
					}
				});
			 }
		 }.start();
	 }
	
	 public void processClick(int car_id) {
			// Cars 3 and 4 load only from their unlocked images, and both locked images request
			// the same purchase; the " (LOCKED)" folder names pass unchanged, since setCar strips
			// the suffix for sounds only.
			switch (car_id) {
			case R.drawable.car1:
				startCar("Ferrari F12", 1);
				break;
			case R.drawable.car2:
				startCar("Lamborghini Aventador", 2);
				break;
			case R.drawable.car3:
				startCar("Mercedes C63 AMG (LOCKED)", 3);
				break;
			case R.drawable.car3_locked:
			case R.drawable.car4_locked:
			    
				try {
					// Asks for a buy intent (billing API version 3) for the one product
					// INAP_PURCHASE and launches it with CALL_IAP so onActivityResult can match
					// the reply; any failure shows a toast.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
				     		   INAP_PURCHASE, "inapp", "");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pendingIntent.getIntentSender(), 
					CALL_IAP, new Intent(), 0, 0, 0);
				} catch (Exception e) {
					Toast.makeText(CarListActivity.this, "Purchase failed!",  Toast.LENGTH_SHORT).show();
				}
				break;
				
			case R.drawable.car4:
				startCar("Lexus LFA (LOCKED)", 4);
				break;
				
			case R.drawable.car5:
				final String appName = getPackageName();
			
			      // Car 5 is not playable: it opens this app's store page via a market URI, with a
			      // toast when nothing can handle it.
			      Uri uri = Uri.parse("market://details?id=" + appName);  
			      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);  
			      try {
			         startActivity(goToMarket);  
			      } catch (ActivityNotFoundException e) {  
			         Toast.makeText(this, "Couldn't launch the market",  
			           Toast.LENGTH_SHORT).show();
			      }
				 
				break;				
			}			
		}
	 
		boolean unlocked = false;
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		   // Only a CALL_IAP result with RESULT_OK unlocks; commit writes the flag synchronously
		   // and notifyDataSetChanged makes getView swap each locked image for its unlocked one.
		   switch (requestCode) {
		   case CALL_IAP:
		      if (resultCode == RESULT_OK) {
		    	  unlocked = true;
		    	  getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(PREF_UNLOCKED, true).commit();
		    	  carListAdapter.notifyDataSetChanged();
		      }
		      break;
		   }	
		}
}
