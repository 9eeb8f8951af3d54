/*
 * Hosts an ad child view inside a frame and forwards the public ad calls to that child. It also
 * decides how the ad appears, how it refreshes and which close button it carries. The constructor
 * creates the child hidden and reads the screen metrics. Later, messages on the handler run either
 * refresh, which applies the appear and refresh types read from the child's mAdView, or
 * refreshCloseBtn, which resizes the frame for the chosen close-button style. In the shake appear
 * type, an accelerometer listener watches for a shake, then animates the frame and either shows it
 * or, if it is already showing, starts a load and sets isLoading, which mutes further shake events
 * until setIsLoading clears it. Window visibility changes switch the child's automatic refresh on
 * or off.
 */
package com.mirerio.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mirerio.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class GHView extends FrameLayout {
	/**
	 * Created with the looper of the thread that builds the view, so refresh and refreshCloseBtn
	 * run on that thread; any exception they throw is printed and the message is dropped.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
	    	switch(msg.what)
	    	{
	    	case CHANGE_UI:
	    		try {
					refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		break;
	    	case CHANGE_CLOSE_BUTTON:
	    		try {
					refreshCloseBtn();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		break;
	    	}
		}
	};
	
	/**
	 * Set by the first initGhAdView call; once true, a request to hide is ignored and only a
	 * request to show changes visibility.
	 */
	boolean hasInit = false;
	/**
	 * Counts the refresh calls that got past the null check.
	 */
	int counter = 0;
	int bCloseSize;
	
    /**
     * Message codes read by mHandler: CHANGE_UI leads to refresh, CHANGE_CLOSE_BUTTON to
     * refreshCloseBtn.
     */
    static final int CHANGE_UI = 26;
    static final int CHANGE_CLOSE_BUTTON = 27;
   
    Context context;
    GHAdView ghAdView = null;

    private SensorManager sensorMgr;
    private Sensor sensor;
    private SensorEventListener sensorEventListener;
    final int SENSOR_MIN_VALUE = 4;
    
    Animation animation;
	
    LayoutParams lp_RightTop;
    LayoutParams lp_Float;
    /**
     * Shared by both close-button styles: the right-top style reuses it, while the float style
     * replaces it on each call.
     */
    private ImageView closeButton;
	
    public GHView(Context context) {
        this(context, null);
    }

    public GHView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        this.context = context;
        
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Creates the child and hides this frame; as the first call it also sets hasInit, so later
        // hide requests through initGhAdView do nothing.
        initGhAdView(View.GONE);
        
        PackageManager manager = context.getPackageManager();
        try {
			ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
			// Metrics are read only when the target SDK is above 3; otherwise density is forced to
			// 1 and screenWidth and screenHeight stay 0. If the package lookup fails, density
			// keeps its default of 1.0.
			if(appInfo.targetSdkVersion > 3){
				// 定义DisplayMetrics 对象
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		        windowManager.getDefaultDisplay().getMetrics(metrics);
		        
		        screenWidth = metrics.widthPixels;
		        screenHeight = metrics.heightPixels;
		        density  = metrics.density;
			}
			else{
				density  = 1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

    void refresh(){
		// Appear and refresh types come from mAdView, so refresh does nothing until both the child
		// and its mAdView exist.
		if(ghAdView ==null || ghAdView.mAdView==null){
			Logger.e("ghAdView null!");
			return;
		}
		setAppear(ghAdView.mAdView.getAppearType(), ghAdView.mAdView.getAppearMargin());
		setRefreshType(ghAdView.mAdView.getRefreshType());

		counter ++;
		Logger.i("init complete!");
    }
    
    void refreshCloseBtn(){
    	try {
			// Any exception, including one from a null child or mAdView, is printed and leaves the
			// close button and the frame size unchanged.
			setCloseButtonType(ghAdView.mAdView.getStyleCloseButton());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/***********************************************************************************************************
	 *广告方式
	 */
	
	public static final int APPEAR_TYPE_NORMAL = 1;
	public static final int APPEAR__TYPE_YY = 2;
	public static final int APPEAR_MARGIN_MIN = 1;
	public static final int APPEAR_MARGIN_NORMAL = 2;
	public static final int APPEAR_MARGIN_MAX = 3;
	
	protected void setAppear(int _type, int _margin)
	{
		// Unknown types fall back to the normal appearance, which shows the frame at once.
		switch(_type)
		{
			case APPEAR_TYPE_NORMAL:
				initAppearNormal();
				break;
			case APPEAR__TYPE_YY:
				initAppearYY(_margin);
				break;
			default:
				initAppearNormal();
				break;
		}
		
	}
	
	/**
	 * 正常方式展示
	 */
	private void initAppearNormal()
	{
		initGhAdView(View.VISIBLE);
	}
	
	/**
	 * 呦呦摇摇请求广告方式
	 */
	private void initAppearYY(int _margin)
	{
		// Hiding only takes effect if the view was never initialised; the constructor already
		// initialised it, so the frame keeps its current visibility and the shake listener decides
		// when to show it.
		initGhAdView(View.GONE);
		initAccSensor(_margin);
	}
	
	private void initGhAdView(int _visibility)
	{
		// The child is created and added once; later calls only change visibility.
		if(ghAdView == null)
		{
			ghAdView=new GHAdView(context);
			ghAdView.setGhView(GHView.this);
			
			LinearLayout.LayoutParams ghAdViewParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ghAdView.setLayoutParams(ghAdViewParam);
			this.addView(ghAdView);
		}
		
		if(hasInit && _visibility == View.GONE)
			return;
		
		GHView.this.setVisibility(_visibility);
		hasInit = true;
	}
	
	private void initAccSensor(int _margin)
	{
		Logger.i("初始化传感器");
		// Manager and sensor are looked up once and cached across calls.
		if(sensorMgr == null)
			sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if(sensor == null)
			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Without an accelerometer, shake mode cannot trigger, so the user sees a toast and no
		// listener is registered.
		if (sensor == null) {
			Logger.w("Accelermeter sensor not found");
			Toast.makeText(context, "Cann't find accelermeter sensor!", Toast.LENGTH_SHORT).show();
			return;
		}

		Logger.i("传感器工作中");
		// Read by the listener on every event, so a later call with another margin changes the
		// threshold of the listener that is already registered.
		shake_margin = getMarginValue(_margin);

		if(sensorEventListener == null)
		{
			sensorEventListener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					// While a load started by a shake is in progress, events are ignored and the
					// last values are not updated.
					if(isLoading)
						return;

					//传感器x, y, z方向的加速度
					float x = e.values[0];
					float y = e.values[1];
					float z = e.values[2];
					long curTime = System.currentTimeMillis();
					// Samples closer than 200 ms to the previous accepted one are dropped. Since
					// lastUpdate starts at 0, the first event gives a huge diffTime and a speed
					// near zero, so it only seeds last_x, last_y and last_z.
					if ((curTime - lastUpdate) > 200){
						//获得两次检测的间隔时间
						long diffTime = (curTime - lastUpdate);
						lastUpdate = curTime;
						// This is the change of the summed axes per millisecond, scaled by 10000.
						// Example: the sum goes from 9.8 to 30 over 250 ms, so 20.2 / 250 * 10000
						// = 808, which passes the default threshold of 800 but not 900.
						float speed = Math.abs(x + y + z - last_x - last_y - last_z)/ diffTime * 10000;
						//当加速度大于阀值时认为设备发生了晃动
						if (speed > shake_margin){
							showAndRefreshAd();
						}
						// Previous values are stored after the check, whether or not it fired.
						last_x = x;
						last_y = y;
						last_z = z;
					}
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
		}

		try {
			// Unregistering first means that repeated calls end with a single registration of the
			// listener.
			sensorMgr.unregisterListener(sensorEventListener);
		} catch (Exception e) {
			Logger.e("sensor manager unregister error");
			e.printStackTrace();
		}
		sensorMgr.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	private int getMarginValue(int _type)
	{
		// Higher margin types need a harder shake: 600, 900 and 1400, with 800 for any other
		// value, compared against the speed computed in the listener.
		int _value = 0;
		
		switch(_type)
		{
		case APPEAR_MARGIN_MIN:
			_value = 600;
			break;
		case APPEAR_MARGIN_NORMAL:
			_value = 900;
			break;
		case APPEAR_MARGIN_MAX:
			_value = 1400;
			break;
		default:
			_value = 800;
			break;
		}
		
		return _value;
	}
	
	/***********************************************************************************************************
	 *按钮方式
	 */
	void setCloseButtonType(int _btnType){
		Logger.i("setCloseButtonType======" + _btnType);
		
		// Unknown styles fall back to no close button.
		switch(_btnType)
		{
			case STYLE_CBTN_NONE:
				initNoneCloseButton();
				break;
			case STYLE_CBTN_RIGHTTOP:
				initRightTopCloseButton();
				break;
			case STYLE_CBTN_FLOAT:
				initFloatCloseButton();
				break;
			default:
				initNoneCloseButton();
				break;
		}
	}
	
	//无关闭按钮
	private void initNoneCloseButton()
	{
		// Sizes the frame to the child's ad size times density, e.g. 320 × 50 at density 2 gives
		// 640 × 100 pixels. The frame must already have layout params, since they are edited in
		// place.
		ViewGroup.LayoutParams lp = GHView.this.getLayoutParams();
        lp.width = (int) (ghAdView.getAdWidth() * density);
        lp.height = (int) (ghAdView.getAdHeight() * density);
        GHView.this.setLayoutParams(lp);

        Logger.i("==================w:"+this.getLayoutParams().width+",h:"+this.getLayoutParams().height);
	}
	
	//右上角
	private void initRightTopCloseButton()
	{
		FrameLayout.LayoutParams ghViewParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ghViewParam.gravity=Gravity.TOP | Gravity.RIGHT;
		
		// The button and its bitmap are built only once; if the asset cannot be read, the bitmap
		// stays null and the button shows no image.
		if(closeButton==null){
			closeButton = new ImageView(context);
			Bitmap closeBitmap = null;
			try {
				InputStream in = context.getAssets().open("gh_closebutton.png");
				closeBitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			closeButton.setImageBitmap(closeBitmap);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hiding the frame and turning off auto refresh keeps a closed ad from coming
					// back; adClosed is then called on the child.
					GHView.this.setVisibility(View.GONE);
					ghAdView.mAdView.setAutorefreshEnabled(false);
					ghAdView.adClosed();
				}
			});
		}
		
		try {
			// Removing before adding keeps the button from being added twice, since a view cannot
			// have two parents.
			removeView(closeButton);
		} catch (Exception e){
			e.printStackTrace();
		}
		addView(closeButton,ghViewParam);//添加右上角关闭按钮
		
		ViewGroup.LayoutParams lp = GHView.this.getLayoutParams();
        lp.width = (int) (ghAdView.getAdWidth() * density);
        lp.height = (int) (ghAdView.getAdHeight() * density);

        // With no padding, the button sits at the top-right corner of the frame over the ad.
        ghAdView.setPadding(0, 0, 0, 0);
        GHView.this.setLayoutParams(lp);

        Logger.i("==================w:"+this.getLayoutParams().width+",h:"+this.getLayoutParams().height);
	}
	
    //靠边关闭
	private void initFloatCloseButton()
	{
		FrameLayout.LayoutParams ghViewParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ghViewParam.gravity=Gravity.TOP | Gravity.RIGHT;
		
		// Unlike the right-top style, a new button is built on every call. The previous one is
		// removed first.
		removeView(closeButton);
		// This button's click handler hides the frame and stops auto refresh but does not call
		// adClosed.
		closeButton = new ImageView(context);
		Bitmap closeBitmap = null;
		try {
			InputStream in = context.getAssets().open("gh_closebutton.png");
			closeBitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeButton.setImageBitmap(closeBitmap);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GHView.this.setVisibility(View.GONE);
				ghAdView.mAdView.setAutorefreshEnabled(false);
			}
		});

		addView(closeButton,ghViewParam);
		
		ViewGroup.LayoutParams lp = GHView.this.getLayoutParams();
		// The frame is 8 units larger each way than the ad before density, e.g. 320 × 50 at
		// density 2 gives 656 × 116 pixels, and the ad is padded 10 pixels from the top and right.
		lp.width = (int) ((ghAdView.getAdWidth()+8)* density);
		lp.height = (int) ((ghAdView.getAdHeight()+8)*density);
		
        ghAdView.setPadding(0, 10, 10, 0);
		GHView.this.setLayoutParams(lp);
        
        Logger.i("==================w:"+this.getLayoutParams().width+",h:"+this.getLayoutParams().height);
	}
	
    public void setRefreshType(int _type)
	{
		/**
		 * 刷新方式
		 */
    	switch(_type)
    	{
	    	// Unknown types are treated as none.
	    	case REFRESH_TYPE_NONE:
	    		setRefreshTypeNone();
	    		break;
	    	case REFRESH_TYPE_TIME:
	    		setRefreshTypeTime();
	    		break;
	    	case REFRESH_TYPE_YY:
	    		setRefreshTypeYY();
	    		break;
	    	default:
	    		setRefreshTypeNone();
	    		break;
    	}
	}
	
	private void setRefreshTypeTime()
	{
		
	}
	
	private void setRefreshTypeYY()
	{
		// Shake mode, like none, sets the child's refresh interval to 0; the time type leaves it
		// as it is.
		ghAdView.setRefreshTimeMilliseconds(0);
	}
	
	private void setRefreshTypeNone()
	{
		ghAdView.setRefreshTimeMilliseconds(0);
	}
	
	
	/**********************************************************************************************************/

	public static final int REFRESH_TYPE_NONE = 0;
	public static final int REFRESH_TYPE_TIME = 1;
	public static final int REFRESH_TYPE_YY = 2;
	
	public static final int STYLE_CBTN_NONE = 0;
	public static final int STYLE_CBTN_FLOAT = 2;
	public static final int STYLE_CBTN_RIGHTTOP = 1;
	
	/**
	 * Set when a shake starts a load; only setIsLoading clears it, and until then shake events are
	 * ignored.
	 */
	private boolean isLoading = false;
	/**
	 * Last accepted accelerometer sample, its time and the active threshold, kept between sensor
	 * events.
	 */
	float last_x, last_y, last_z;
	long lastUpdate;
	int shake_margin;
	
	public interface OnAdWillLoadListener {
		public void OnAdWillLoad(GHView view);
	}
	public interface OnAdLoadedListener {
		public void OnAdLoaded(GHView view);
	}
	public interface OnAdFailedListener {
		public void OnAdFailed(GHView view);
	}
	public interface OnAdClosedListener {
		public void OnAdClosed(GHView view);
	}
	public interface OnAdClickedListener {
		public void OnAdClicked(GHView view);
	}
 /*************************************************************
  * 动画
  */
	
	public int screenWidth, screenHeight;
	/**
	 * Multiplies the child's ad sizes into pixels for the frame's layout params.
	 */
	public  float density = 1.0f;
	
	//动画设置
	void showAndRefreshAd()
	{
		initTranslateAnimation();
		// A first shake on a hidden frame only reveals it with the animation; a shake while the
		// frame is shown starts a load and blocks further shakes.
		if(GHView.this.getVisibility() != View.VISIBLE)
		{
			GHView.this.startAnimation(animation);
			GHView.this.setVisibility(View.VISIBLE);
		}else
		{
			GHView.this.startAnimation(animation);
			startLoadAd();
			isLoading = true;
		}
	}
	
	void initTranslateAnimation()
	{
		// Sways horizontally between -4% and +4% of the view's own width; 12 reverse repeats of 10
		// ms make 13 runs, about 130 ms in total.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.04f, 
				Animation.RELATIVE_TO_SELF, 0.04f, 
				Animation.RELATIVE_TO_SELF, 0
				, Animation.RELATIVE_TO_SELF, 0);
		animation.setRepeatCount(12);
		animation.setRepeatMode(Animation.REVERSE);
		
		animation.setDuration(10);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnAdWillLoadListener(final OnAdWillLoadListener listener) {
		ghAdView.setOnAdWillLoadListener(listener);
	}
	public void setOnAdLoadedListener(final OnAdLoadedListener listener) {
		ghAdView.setOnAdLoadedListener(listener);
	}
	public void setOnAdFailedListener(final OnAdFailedListener listener) {
		ghAdView.setOnAdFailedListener(listener);
	}

	public void setOnAdClosedListener(final OnAdClosedListener listener) {
		ghAdView.setOnAdClosedListener(listener);
	}

	public void setOnAdClickedListener(final OnAdClickedListener listener) {
		ghAdView.setOnAdClickedListener(listener);
	}
	
	/**
	 * 开始加载广告
	 */
	public void startLoadAd()
	{
		// After destroy the child is null, so this returns without loading.
		if(ghAdView == null)
			return;
		ghAdView.loadAd();
	}
	
	/**
	 * 预加载广告
	 */
	public void preloadAd()
	{
		if(ghAdView == null)
			return;
		ghAdView.preloadAd();
	}
	
	/**
	 * 获取广告是否加载完毕
	 */
	public boolean getLoadReadyOrNot()
	{
		try {
			// A null child or mAdView throws inside the try and yields false.
			return ghAdView.mAdView.loadReadyOrNot;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 暂停广告请求
	 */
	public void pauseLoadAd()
	{
		// Marks the child as in the background and turns auto refresh off; restartLoadAd reverses
		// both.
		if(ghAdView==null||ghAdView.mAdView==null)
			return;
		ghAdView.mIsInForeground = false;
		ghAdView.mAdView.setAutorefreshEnabled(false);
	}
	
	/**
	 * 恢复广告请求
	 */
	public void restartLoadAd()
	{
		ghAdView.mIsInForeground = true;
		ghAdView.mAdView.setAutorefreshEnabled(true);
	}
	
    public void destroy() {
    	// The listener is removed before the child is destroyed and dropped.
    	if (sensorMgr != null && sensorEventListener != null)
    		sensorMgr.unregisterListener(sensorEventListener);
    	ghAdView.destroy();
    	ghAdView = null;
    }
    
    public void removeAll() {
    	ghAdView.removeAll();
    }
    
    public void setAdUnitId(String s){
    	ghAdView.setAdUnitId(s);
    }
    public void setTimeout(int s){
    	ghAdView.setTimeout(s);
    }
    public int  getAdWidth(){
    	return ghAdView.getAdWidth();
    }
    public int  getAdHeight(){
    	return ghAdView.getAdHeight();
    }
    public int  getRefreshTimeSeconds(){
    	// Integer division, e.g. 30500 ms gives 30.
    	return ghAdView.getRefreshTimeMilliseconds()/1000;
    }
    public boolean isLoading(){
    	return this.isLoading;
    }
    public void setIsLoading(boolean b){
    	this.isLoading=b;
    }
    
    protected void onWindowVisibilityChanged(int visibility) {
    	
    	if (ghAdView==null || ghAdView.mAdView==null) {
            return;
        }

        // A child flagged isYYView keeps auto refresh on even when the window goes invisible; any
        // other child follows the window's visibility.
        if (visibility == VISIBLE || ghAdView.isYYView) {
			Logger.d(
					"Ad Unit (" + ghAdView.mAdView.getAdUnitId() + ") going visible: enabling refresh");
        	
        	ghAdView.mIsInForeground = true;
            ghAdView.mAdView.setAutorefreshEnabled(true);
        } else {
            Logger.d(
                    "Ad Unit (" + ghAdView.mAdView.getAdUnitId() + ") going invisible: disabling refresh");
            
        	ghAdView.mIsInForeground = false;
            ghAdView.mAdView.setAutorefreshEnabled(false);
        }
    }

    public void setKeywords(String keywords) {
    	ghAdView.mAdView.setKeywords(keywords);
    }
}
