/*
 * Runs a compass screen showing heading, coordinates, address, altitude and pressure from sensors
 * and the last known location. onCreate stores the host activity; onCreateView then inflates the
 * layout and calls initSensors, which binds views, hooks the application's altitude callback and
 * finds sensors. onResume registers orientationListener for orientation and pressure and
 * motionListener for magnetic field and acceleration, starts a GPS check loop and reads the cached
 * location; onPause undoes this. The barometer sets altitude until a location or application
 * altitude arrives; updatePressure then owns it and, lacking a barometer, estimates pressure.
 */
package com.dornelor.compass.ac.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.AndroidSdk;
import com.dornelor.compass.ac.CompassView;
import com.dornelor.compass.ac.DorneLorLocationApplication;
import com.dornelor.compass.ac.Utils.AltitudeCalculator;
import com.dornelor.compass.ac.View.CircleProgress;
import com.dornelor.compass.ac.View.LeftCircleProgress;
import com.dornelor.compass.ac.View.ScaleIndicatorDrawable;
import com.dornelor.compass.free.R;

import java.util.List;
import java.util.Locale;

/**
 * Both gauges, the text fields and the compass rose are refreshed straight from sensor callbacks;
 * the fragment itself is the click listener for the settings text bound in findViews.
 */
public class CompassFragment extends Fragment implements View.OnClickListener {
    private TextView latitudeText;      // 纬度文本
    private TextView longitudeText;     // 经度文本
    private TextView altitudeText;      // 海拔文本
    private TextView pressureText;      // 气压文本
    private TextView locationText;      // 位置文本
    private TextView angleText;         // 角度文本
    private ImageView directionView;    // 方向视图
    private ImageView leftArrowView;    // 左箭头视图
    private ImageView rightArrowView;   // 右箭头视图
    /**
     * Altitude in whole meters shown in the altitude text, where 0 is displayed as --. Written by
     * the pressure listener while hasAltitudeFix is false, and by updatePressure otherwise.
     */
    private int altitude;               // 海拔
    private float pressure;             // 气压
    /**
     * Reference for the 2 m change test on the altitude gauge; only updatePressure moves it, so
     * barometer readings are compared against the last location-based altitude or 0.
     */
    private int lastAltitude = 0;       // 上次海拔
    /**
     * Pressure in hPa last accepted by the 2 hPa change test; this, not the raw reading, is the
     * number shown. It starts at 0, so the first reading above 2 hPa always passes.
     */
    private float lastPressure = 0;     // 上次气压
    private CompassView compassView;    // 指南针视图
    private LinearLayout locationLayout;// 位置布局
    private LinearLayout noLocationLayout;// 无位置布局
    private ImageView leftScaleView;    // 左量程视图
    private ImageView rightScaleView;   // 右量程视图
    private ScaleIndicatorDrawable leftScale; //左量程对象
    private ScaleIndicatorDrawable rightScale; //右量程对象
    private Activity activity;                  // 上下文
    private ImageButton adButton;               // 广告按钮
    private TextView orientationText;           // 方向文本
    private View rootView;                      // 根视图
    private SensorManager sensorManager;        // 传感器管理器
    /**
     * Once true, barometer readings stop overwriting altitude. Set by the application altitude
     * callback or by a last known location with altitude, and not cleared anywhere in this class.
     */
    private boolean hasAltitudeFix = false;     // 是否已获取到海拔
    /**
     * Decides in updatePressure whether the pressure gauge is fed an altitude-based estimate; true
     * only when a default pressure sensor exists.
     */
    private boolean hasPressureSensor = false;  // 是否有气压传感器
    /**
     * Pressure constants in hPa: standard sea-level pressure is the gauge midpoint, and 860 to
     * 1060 is the range mapped onto it, so the upper half spans 46.75 hPa and the lower half
     * 153.25 hPa.
     */
    private double standardPressure = 1013.25;   // 标准大气压
    private double maxPressure = 1060;             //标准大气压高
    private double minPressure = 860;            //标准大气压低
    /**
     * Heading in whole degrees, 0 to 359, currently drawn; new orientation readings are compared
     * with it to filter jitter.
     */
    private int azimuth;                        // 方位罗盘
    TextView tipText;                           // 提示文本
    TextView hintText;                          // 提示文本
    Handler handler;                            // 处理器
    private CircleProgress pressureProgress;    // 压力进度
    private LeftCircleProgress altitudeProgress;    // 海拔进度
    private Sensor orientationSensor;           // 方向传感器
    private Sensor pressureSensor;              // 气压传感器
    private Sensor magneticSensor;              // 磁场传感器
    private Sensor accelerometerSensor;         // 加速度计传感器
    private TextView titleText;                 // 标题文本
    private TextView settingText;               // 设置文本
    private AlertDialog checkDialog;            // 确认对话框
    private LottieAnimationView lottieView;     // Lottie动画视图
    /**
     * Previous accelerometer sample and its time, used by the shake test at most every 100 ms; all
     * start at 0.
     */
    float lastX;                                // 上次加速度X值
    float lastY;                                // 上次加速度Y值
    float lastZ;                                // 上次加速度Z值
    long lastSensorTime;                        // 上次传感器时间
    private DorneLorLocationApplication locationApp; // 位置应用程序
    private float[] tempMatrix = new float[9];
    private float[] gravityBuffer = null;
    private float[] tempBuffer = null;
    private float[] spareMatrix = new float[9];
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_main, container, false);
        // Must come before setupAdButton, because adButton and every other view field are bound by
        // findViews inside initSensors.
        initSensors();
        setupAdButton();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment lifecycle calls onCreate before onCreateView, so activity is set before
        // initSensors and the dialogs use it.
        activity = getActivity();
    }

    /**
     * 设置状态栏是否透明
     *
     * @param isTranslucent true 设置透明状态栏，false 取消透明状态栏
     */
    private void setTranslucentStatus(boolean isTranslucent) {
        // 获取当前窗口对象
        Window window = activity.getWindow();
        // 获取窗口的参数对象
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Sets or clears only the translucent-status bit with a mask, leaving the window's other
        // flags as they were.
        if (isTranslucent) {
            // 设置透明状态栏
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            // 取消透明状态栏
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // 应用更改到窗口
        window.setAttributes(attributes);
    }

    /**
     * Status bar translucency needs API 19; older versions get FLAG_LAYOUT_NO_LIMITS instead,
     * letting the window extend past the screen edges.
     */
    private void initSensors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            setTranslucentStatus(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); // 布局不受屏幕边界限制
        }
        // Each altitude the application reports marks a fix and goes through updatePressure, which
        // from then on owns the altitude field.
        locationApp = DorneLorLocationApplication.getInstance(); // 获取位置服务的单例
        locationApp.setAltitudeListener(new DorneLorLocationApplication.AltitudeListener() { // 设置高度变化监听器
            @Override
            public void onAltitude(double altitude) {
                hasAltitudeFix = true;
                updatePressure(altitude);
            }
        });
        // Created on the main thread, so the GPS check loop posted in onResume runs there and may
        // touch views.
        handler = new Handler(); // 初始化Handler以处理定时任务
        handler.removeCallbacks(gpsCheckRunnable); // 移除之前可能存在的GPS检查回调
        findViews(); // 初始化视图
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE); // 获取传感器管理器
        try {
            // With no orientation sensor, get(0) throws and the catch shows the no-sensor dialog.
            // It is looked up last, so the magnetic, accelerometer and pressure sensors are still
            // found.
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); // 获取地磁传感器
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // 获取加速度传感器
            pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE); // 获取压力传感器
            orientationSensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0); // 获取方向传感器
        } catch (Exception e) { // 捕获异常
            e.printStackTrace(); // 打印异常堆栈信息
            hasPressureSensor = false; // 没有压力传感器，设置标志位
            showNoSensorDialog(); // 显示没有传感器的对话框
        }
        // Recomputed after the try, so the flag follows the pressure lookup even when the
        // orientation lookup threw and the catch cleared it.
        hasPressureSensor = pressureSensor != null;
    }

    /**
     * Reports GPS as off unless both location permissions are granted; unlike updateLocation, it
     * never asks for them.
     */
    public boolean isGpsEnabled(Context context) {
        boolean gpsState = false;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsState = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        Log.e("TAG-gpsState", gpsState + "");
        return gpsState;
    }

    /**
     * 查找并初始化视图组件
     */
    private void findViews() {
        // 初始化方向视图
        directionView = rootView.findViewById(R.id.zhixiang);
        // 初始化左箭头视图
        leftArrowView = rootView.findViewById(R.id.aleft);
        // 初始化右箭头视图
        rightArrowView = rootView.findViewById(R.id.aright);
        // 初始化纬度文本视图
        latitudeText = rootView.findViewById(R.id.t1);
        // 初始化经度文本视图
        longitudeText = rootView.findViewById(R.id.t2);
        // 初始化海拔文本视图
        altitudeText = rootView.findViewById(R.id.t3);
        // 初始化压力文本视图
        pressureText = rootView.findViewById(R.id.t4);
        // 初始化标题文本视图
        titleText = rootView.findViewById(R.id.textView3);
        // 初始化广告按钮
        adButton = rootView.findViewById(R.id.aimageButton);
        // Each scale ImageView below keeps its inflated picture, wrapped in a
        // ScaleIndicatorDrawable that becomes its drawable, so later setProgress calls on
        // leftScale and rightScale move those gauges.
        Log.e("imageButtom", adButton.toString());
        // 初始化无位置布局
        noLocationLayout = rootView.findViewById(R.id.ll_null_ll);
        // 初始化罗盘视图
        compassView = rootView.findViewById(R.id.compass_pointer);
        // 初始化左刻度视图
        leftScaleView = rootView.findViewById(R.id.keduleft);
        // 设置左刻度的指示器绘制
        leftScale = new ScaleIndicatorDrawable(leftScaleView.getDrawable());
        // 设置左刻度视图的绘制
        leftScaleView.setImageDrawable(leftScale);
        // 初始化右刻度视图
        rightScaleView = rootView.findViewById(R.id.keduright);
        // 设置右刻度的指示器绘制
        rightScale = new ScaleIndicatorDrawable(rightScaleView.getDrawable());
        // 设置右刻度视图的绘制
        rightScaleView.setImageDrawable(rightScale);

        // 初始化位置文本
        locationText = rootView.findViewById(R.id.main_location_text_id);
        // 初始化位置布局
        locationLayout = rootView.findViewById(R.id.main_location_linear);
        // 初始化气压进度条
        pressureProgress = rootView.findViewById(R.id.main_pressure_progress_id);
        // 初始化海拔进度条
        altitudeProgress = rootView.findViewById(R.id.main_altitude_progress_id);
        // 初始化方向文本视图
        orientationText = rootView.findViewById(R.id.tv_oriention);
        // 初始化角度文本视图
        angleText = rootView.findViewById(R.id.tv_angle);
        // 初始化设置文本视图
        settingText = rootView.findViewById(R.id.tv_setting);
        // 设置设置文本视图的点击监听器
        settingText.setOnClickListener(this);
    }

    // 恢复时注册传感器监听并刷新位置
    @Override
    public void onResume() {
        // 记录日志
        Log.e("AAA", "mOrientationSensor" + this.orientationSensor);

        // 注册方向传感器监听器
        if (orientationSensor != null) {
            // orientationListener handles both the orientation and the pressure sensor, so it is
            // registered twice, once per sensor and rate.
            sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // 注册压力传感器监听器
        if (pressureSensor != null) {
            // Pressure uses the slower game rate; its handler also rewrites the altitude and
            // pressure texts on each event.
            sensorManager.registerListener(orientationListener, pressureSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.e("压力传感器", "对象存在");
        } else {
            Log.e("压力传感器", "对象不存在");
        }

        // 注册磁场传感器监听器
        if (magneticSensor != null) {
            // motionListener takes magnetic and accelerometer data; both feed updateOrientation,
            // and the accelerometer also drives shake detection.
            sensorManager.registerListener(motionListener, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // 注册加速度传感器监听器
        if (accelerometerSensor != null) {
            sensorManager.registerListener(motionListener, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // 启动GPS状态检查的Runnable
        handler.post(gpsCheckRunnable);

        // 更新位置信息
        updateLocation();

        // 调用super.onResume()
        super.onResume();
    }

    /**
     * 当活动暂停时调用该方法。
     * 该方法用于停止监听传感器事件并清理资源。
     */
    @Override
    public void onPause() {
        // 取消注册方向传感器监听器
        if (orientationSensor != null) {
            // Called with only a listener, unregisterListener detaches it from every sensor it was
            // registered for, so this call already releases the pressure sensor too and the next
            // one changes nothing.
            sensorManager.unregisterListener(orientationListener);
        }

        // 取消注册气压传感器监听器，如果不存在则记录日志
        if (pressureSensor != null) {
            sensorManager.unregisterListener(orientationListener);
        } else {
            Log.e("aa", "anavnoa");
        }

        // 取消注册磁场传感器监听器
        if (magneticSensor != null) {
            // Same for motionListener: one call releases both the magnetic and the accelerometer
            // sensor.
            sensorManager.unregisterListener(motionListener);
        }

        // 取消注册加速度传感器监听器
        if (accelerometerSensor != null) {
            sensorManager.unregisterListener(motionListener);
        }

        // 调用父类的onPause方法
        super.onPause();

        // 移除GPS检测回调
        handler.removeCallbacks(gpsCheckRunnable);

        // 移除所有待发消息和回调
        handler.removeCallbacksAndMessages(null);
    }

    // 该方法用于在销毁Fragment时移除GPS检查的回调。
    @Override
    public void onDestroy() {
        // Stops the GPS check loop so it cannot touch views after the fragment is gone.
        handler.removeCallbacks(gpsCheckRunnable);
        super.onDestroy();
    }

    private int tickCountInit = 0;

    /**
     * Posted from onResume. With neither a connected network nor GPS, it swaps in the no-location
     * layout, reschedules itself every 2 seconds and asks for GPS; as soon as either is on, it
     * shows the location layout and stops rescheduling.
     */
    Runnable gpsCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isNetworkAvailable(activity) && !isGpsEnabled(activity)) {
                locationLayout.setVisibility(View.GONE);
                noLocationLayout.setVisibility(View.VISIBLE);
                // Repeats while both sources are off; showGpsDialog returns at once while its
                // dialog is up, so the loop does not stack dialogs.
                handler.postDelayed(gpsCheckRunnable, 2000);
                showGpsDialog();
            } else {
                locationLayout.setVisibility(View.VISIBLE);
                noLocationLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Latest accelerometer reading, copied on every accelerometer event and read by
     * updateOrientation.
     */
    private final float[] accelValues = new float[3];
    // 气压与方向传感器监听器
    SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Pressure events carry hPa in values[0].
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                pressure = event.values[0];
                Log.e("abcdef", "AAAAAAAAAAAAAAAAA");
                // 更新海拔数据
                if (!hasAltitudeFix) {
                    // 根据压力计算海拔
                    altitude = (int) ((1 - Math.pow(pressure / standardPressure, 0.1902587519025875)) * 44300);
                    // The line above is the barometric formula with exponent 1/5.256 and scale
                    // 44300 m, giving 0 m at 1013.25 hPa; for example 900 hPa gives 0.9777 after
                    // the power, so about 987 m. The gauge moves only when this differs from
                    // lastAltitude by more than 2 m, and this branch never updates lastAltitude.
                    if (Math.abs(altitude - lastAltitude) > 2.0) {
                        // 更新左量程数据
                        Log.e("log1", Math.log(3000) + " log2 " + Math.log(altitude));
                        // altitude is an int here, so this means 1 m or lower, including the
                        // negative values any pressure above 1013.25 hPa gives; such readings pin
                        // the gauge at 0.5.
                        if (altitude < 1.5) {
                            leftScale.setProgress(0.5f);
                        } else {
                            // Multiplying by 100 and then dividing by 100 leaves the logScale
                            // result unchanged, so the gauge sits 0.1 above it.
                            leftScale.setProgress((float) (100 * AltitudeCalculator.logScale(3000, altitude) / 100 + 0.1));
                        }
                    } else {
                        // Even within 2 m of lastAltitude, a reading of 1 m or less still pins the
                        // gauge at 0.5.
                        if (altitude < 1.5) {
                            leftScale.setProgress(0.5f);
                        }
                    }
                    Log.e("listener-elevation", altitude + "  TYPE_PRESSURE->" + pressure);
                }

                //更新气压数据
                if (Math.abs(pressure - lastPressure) > 2) {
                    lastPressure = pressure;
                    // Inside the open range the needle maps linearly with 1013.25 at half; at or
                    // below 860 it pins to 0, and at or above 1060 to 1.
                    if (pressure > minPressure && pressure < maxPressure) {
                        float value = (float) (pressure - standardPressure);
                        int degree;
                        if (value > 0) {
                            // For any pressure strictly inside (minPressure, maxPressure), value
                            // divided by its half-range lies in (-1, 1). Scaled by 50 and shifted
                            // by 50, that gives a percentage with standard pressure at 50. For
                            // example, 1040 hPa gives 78.61, which becomes 78, and 900 hPa gives
                            // 13.05, which becomes 13.
                            degree = (int) (value / (maxPressure - standardPressure) * 50 + 50);
                        } else {
                            degree = (int) (value / (standardPressure - minPressure) * 50 + 50);
                        }
                        // Truncation to int makes the gauge move in 1 percent steps; dividing by
                        // 100 turns it into the 0 to 1 fraction the drawable takes.
                        rightScale.setProgress((float) degree / 100);
                    } else if (pressure <= minPressure) {
                        rightScale.setProgress(0);
                    } else {
                        rightScale.setProgress(1);
                    }
                }


                // An altitude of exactly 0 m displays as --, the same as having none.
                if (altitude != 0) {
                    altitudeText.setText(getString(R.string.haiba) + "\n" + altitude);
                } else {
                    altitudeText.setText(getString(R.string.haiba) + "\n--");
                }
                if (pressure != 0) {
                    // Shows lastPressure, so a reading within 2 hPa of the accepted one keeps the
                    // older number; for example 1000.5 after 1000.0 still shows 1000.0.
                    pressureText.setText(getString(R.string.qiya) + "\n" + lastPressure);
                } else {
                    pressureText.setText(getString(R.string.qiya) + "\n--");
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Orientation events carry the heading in degrees in values[0].
                float v = event.values[0];
                Log.e("direction", v + "");
                int degree = (int) normalizeAzimuth(v);
                // While shaking, every reading is applied; at rest a new heading must differ by
                // more than 3 degrees, so going from 10 to 12 is ignored but 10 to 14 is drawn.
                if (isShaking) {
                    azimuth = degree;
                    refreshDirection();
                } else {
                    // Headings are 0 to 359, so the difference is at most 359; the upper bound
                    // only excludes the jump between 0 and 359.
                    if (Math.abs(degree - azimuth) > 3 && Math.abs(degree - azimuth) < 359) {
                        azimuth = degree;
                        refreshDirection();
                    }
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {


        }
    };

    /**
     * Shake speed threshold in the units computed below; at exactly 100 ms spacing it is crossed
     * once the acceleration change exceeds 0.2 m/s².
     */
    public int shakeThreshold = 20;
    /**
     * Written by motionListener and read by orientationListener to drop the jitter filter while
     * the device moves.
     */
    private boolean isShaking = false;
    SensorEventListener motionListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Magnetic readings are only stored; they feed updateOrientation below.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // 如果传感器是磁场传感器
                System.arraycopy(sensorEvent.values, 0, magneticValues, 0, magneticValues.length); // 复制磁场数据到磁场值数组中
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // 如果传感器是加速度计
                System.arraycopy(sensorEvent.values, 0, accelValues, 0, accelValues.length); // 复制加速度数据到加速度值数组中
                // Events under 100 ms after the last accepted one still update accelValues but
                // return before the shake test and updateOrientation.
                long currentTime = System.currentTimeMillis(); // 获取当前时间
                long diffTime = currentTime - lastSensorTime; // 计算时间差
                if (diffTime < 100) return; // 如果时间差小于100毫秒，则返回
                lastSensorTime = currentTime; // 更新最后一次传感器时间
                float curX = sensorEvent.values[0]; // 获取当前 X 轴加速度值
                float curY = sensorEvent.values[1]; // 获取当前 Y 轴加速度值
                float curZ = sensorEvent.values[2]; // 获取当前 Z 轴加速度值
                float deltaX = curX - lastX; // 计算 X 轴加速度的变化量
                float deltaY = curY - lastY; // 计算 Y 轴加速度的变化量
                float deltaZ = curZ - lastZ; // 计算 Z 轴加速度的变化量
                lastX = curX; // 更新最后一次 X 轴加速度值
                lastY = curY; // 更新最后一次 Y 轴加速度值
                lastZ = curZ; // 更新最后一次 Z 轴加速度值
                // Speed is the change magnitude per millisecond times 10000. For example, deltas
                // of 1 on each axis over 100 ms give 1.732 / 100 * 10000 = 173, a shake, while 0.1
                // on each axis gives 17.3, not a shake. The first event has lastSensorTime 0, so
                // its huge interval gives nearly 0.
                double magnitude = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ); // 计算加速度的模
                float velocity = (float) (magnitude / diffTime * 10000); // 计算当前速度
                if (velocity > shakeThreshold) {
                    isShaking = true; // 如果速度大于预设阈值，则判断为正在摇动
                } else {
                    isShaking = false; // 否则判断为未摇动
                }
            }
            // Runs after each magnetic event and each accelerometer event that passed the 100 ms
            // gate, recomputing rotation and orientation from the two latest readings.
            updateOrientation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // 传感器准确度改变时的处理
        }
    };

    /**
     * True while the GPS dialog is up; each close button and the cancel listener clear it, so the
     * 2 second loop can show the dialog again.
     */
    private boolean gpsDialogShowing = false;

    /**
     * 刷新指南针方向
     *
     * @remarks 该方法调用 updateCompassDisplay 方法来更新指南针的显示。
     */
    private void refreshDirection() {
        // 更新指南针显示
        updateCompassDisplay(azimuth);
    }

    /**
     * 更新指南针显示
     *
     * @param value 方位值，取值范围在 0 到 360 之间
     * @remarks 根据给定的方位值，更新指南针的显示和方位描述
     */
    private void updateCompassDisplay(float value) {
        // 设置指南针的方位
        compassView.setAzimuth(360 - value);

        // 根据方位值判断方向并更新显示
        if (value >= 3.0f && value < 87.0f) {
            // 当方位值在 3.0 到 87.0 之间时，将方向设为东北
            orientationText.setText(getString(R.string.northeast));
            // Cardinal names take a 6-degree window, 3 degrees either side of 0, 90, 180 and 270;
            // the 84-degree spans between get the intercardinal names. For example 88 shows east
            // and 94 southeast. Every branch sets the angle text to the truncated value.
            angleText.setText((int) value + "°");
        } else if (value >= 87.0f && value < 93.0f) {
            // 当方位值在 87.0 到 93.0 之间时，将方向设为东
            orientationText.setText(getString(R.string.east));
            angleText.setText((int) value + "°");
        } else if (value >= 93.0f && value < 177.0f) {
            // 当方位值在 93.0 到 177.0 之间时，将方向设为东南
            orientationText.setText(getString(R.string.southeast));
            angleText.setText((int) value + "°");
        } else if (value >= 177.0f && value < 183.0f) {
            // 当方位值在 177.0 到 183.0 之间时，将方向设为南
            orientationText.setText(getString(R.string.south));
            angleText.setText((int) value + "°");
        } else if (value >= 183.0f && value < 267.0f) {
            // 当方位值在 183.0 到 267.0 之间时，将方向设为西南
            orientationText.setText(getString(R.string.southwest));
            angleText.setText((int) value + "°");
        } else if (value >= 267.0f && value < 273.0f) {
            // 当方位值在 267.0 到 273.0 之间时，将方向设为西
            orientationText.setText(getString(R.string.west));
            angleText.setText((int) value + "°");
        } else if (value >= 273f && value < 357.0f) {
            // 当方位值在 273.0 到 357.0 之间时，将方向设为西北
            orientationText.setText(getString(R.string.northwest));
            angleText.setText((int) value + "°");
        } else {
            // 当方位值大于等于 357.0 或小于 3.0 时，将方向设为北
            orientationText.setText(getString(R.string.north));
            // This branch covers 357 up to 360, 0 up to 3, and any value outside 0 to 360.
            angleText.setText((int) value + "°");
        }
    }

    /**
     * 获取最后已知位置并更新位置、海拔与地址信息
     */
    public void updateLocation() {
        // Reads cached fixes only, without requesting new ones; the application's location client
        // is started when no fix or no altitude is found.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); // 获取系统服务中的位置服务管理器
        // getProviders(true) lists only providers that are enabled.
        List<String> providers = lm.getProviders(true); // 获取所有可用的定位提供者
        Location location = null; // 初始化位置对象为空

        // Either location permission is enough here, unlike isGpsEnabled, which needs both.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS is tried first; network is only a fallback.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                Log.e("klt", "如果是GPS: "); // 打印日志，如果是GPS定位
                // 如果是GPS
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); // 获取最后一次GPS定位位置
            }
            // Network is used when GPS gave nothing, or gave a fix whose latitude plus longitude
            // is exactly 0, such as 0,0.
            if (providers.contains(LocationManager.NETWORK_PROVIDER) && (location == null || location.getLatitude() + location.getLongitude() == 0)) {
                Log.e("klt", "如果是Network: "); // 打印日志，如果是网络定位
                // 如果是Network
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // 获取最后一次网络定位位置
            }
        } else {
            // Request code 2; nothing on screen changes now, and the next onResume or return from
            // settings calls this method again.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2); // 请求定位权限
            return; // 如果没有定位权限，直接返回
        }

        Log.e("klt", "getLocation: " + location); // 打印日志，获取到的位置信息
        if (location != null) {
            Log.e("chfq", "=weidu=" + location.getLatitude() + "=jingdu=" + location.getLongitude() + "=altitude" + location.getAltitude()); // 打印日志，包括位置的经纬度和海拔

            // A fix with altitude takes over from the barometer: the flag stops pressure-based
            // altitude, and updatePressure sets the gauges.
            if (location.hasAltitude()) {
                Log.e("getAltitude", location.getAltitude() + ""); // 打印日志，如果有海拔信息
                hasAltitudeFix = true; // 设置标志位表示已经获取到海拔信息
                updatePressure(location.getAltitude()); // 更新气压信息，使用新获取到的海拔数据
            } else {
                // Without altitude, the application's location client is started if it is not
                // running yet.
                if (!locationApp.locationClient.isStarted()) { // 如果定位服务未启动
                    locationApp.locationClient.start(); // 启动定位服务
                }
                Log.e("getAltitude", "失败"); // 打印日志，表示未获取到海拔信息
            }

            updateLocationTexts(location); // 更新位置文本信息

            // Geocoder may block on network access and runs on the calling thread; a failure
            // yields null and an empty address.
            List<Address> addresses = reverseGeocode(location); // 使用反向地理编码将位置坐标转换为地址信息
            String address = ""; // 初始化地址字符串为空
            if (addresses != null && addresses.size() > 0) {
                Address address0 = addresses.get(0); // 获取第一个地址
                Log.e("address-fragment", "" + address0); // 打印日志，包括地址信息
                if (address.length() == 0) {
                    // Concatenating a null field gives the text null, which the next line removes;
                    // for example, a missing admin area leaves two spaces between country and
                    // locality.
                    address = address0.getCountryName() + " " + address0.getAdminArea() + " " + address0.getLocality() + " " + address0.getFeatureName(); // 构造地址字符串
                    address = address.replace("null", ""); // 替换地址字符串中的"null"字符
                }
            } else {
                Log.e("address-fragment", "失败"); // 打印日志，表示地址转换失败
            }
            locationText.setText(address); // 设置位置文本显示为转换后的地址信息
            // Hands the text view to the application object, also done in the no-location branch
            // below.
            locationApp.locationText = locationText; // 更新位置信息应用中的位置文本
        } else {
            Log.e("klt", "location == null: " + tipText + "\n" + hintText); // 打印日志，表示未获取到位置信息
            locationApp.locationText = locationText; // 更新位置信息应用中的位置文本
            // With no cached fix at all, the client is started without checking whether it already
            // runs.
            locationApp.locationClient.start(); // 启动定位服务以获取位置信息
        }
    }


    /**
     * 显示要求GPS对话框。
     */
    private void showGpsDialog() {
        // 如果已经显示GPS对话框，则直接返回
        if (gpsDialogShowing) {
            // Guards against a second dialog while the 2 second loop keeps calling.
            return;
        }
        // 设置GPS对话框状态为显示中
        gpsDialogShowing = true;

        // 创建对话框
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.dialog).create();

        // 获取对话框布局
        View view = View.inflate(getActivity(), R.layout.dialog_gps, null);

        // 获取取消和确定按钮
        TextView cancelView = view.findViewById(R.id.tv_cancel);
        TextView okView = view.findViewById(R.id.tv_yes);

        // 设置取消按钮点击监听器
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 关闭对话框
                dialog.dismiss();
                // 重置GPS对话框状态
                gpsDialogShowing = false;
            }
        });

        // 设置确定按钮点击监听器
        okView.setOnClickListener(new View.OnClickListener() {
            // Request code 1000 makes onActivityResult call updateLocation when the user returns
            // from location settings.
            @Override
            public void onClick(View v) {
                // 关闭对话框
                dialog.dismiss();
                // 重置GPS对话框状态
                gpsDialogShowing = false;
                // 打开系统设置中的位置源设置页面
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000);
            }
        });

        // 获取关闭图标的视图
        View closeView = view.findViewById(R.id.dialog_gps_close_id);

        // 设置关闭图标点击监听器
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                dialog.dismiss();
                // 重置GPS对话框状态
                gpsDialogShowing = false;
            }
        });

        // 获取对话框窗口并设置动画效果
        Window dialogWindow = dialog.getWindow();
        // The custom view is set after show, since AlertDialog installs its own layout while
        // showing and would replace content set earlier.
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        // 设置点击事件外部取消
        dialog.setCanceledOnTouchOutside(true);
        // A back press or a touch outside cancels without going through the buttons, so this
        // listener clears the flag for those paths.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                gpsDialogShowing = false;
            }
        });

        // 显示对话框
        dialog.show();

        // 设置对话框视图
        dialog.setContentView(view);
    }
    /**
     * Latest magnetic field reading, copied by motionListener.
     */
    private final float[] magneticValues    = new float[3]; // 磁力值数组
    /**
     * 3x3 row-major rotation matrix that getRotationMatrix fills from gravity and the magnetic
     * field.
     */
    private final float[] rotationMatrix    = new float[9]; // 旋转矩阵
    /**
     * Azimuth, pitch and roll in radians, written by getOrientation from the matrix.
     */
    private final float[] orientationValues = new float[3]; // 方向值数组

    /**
     * 更新方向。
     * 通过获取旋转矩阵和方向值数组来计算设备的方向。
     * 此方法不接受参数，也不返回任何值。
     */
    public void updateOrientation() {
        // 计算旋转矩阵
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues);
        // 获取设备方向值
        SensorManager.getOrientation(rotationMatrix, orientationValues);
    }


    /**
     * 格式化坐标值为字符串
     *
     * @param coordinate 需要格式化的坐标值
     * @return 返回格式化后的坐标字符串
     */
    private String formatCoordinate(double coordinate) {
        // 取整数部分
        int degrees = (int) coordinate;
        // 计算总秒数
        int totalSeconds = (int) ((coordinate - degrees) * 3600);
        // 计算分钟数
        int minutes = totalSeconds / 60;
        // 计算剩余秒数
        int seconds = totalSeconds % 60;
        // 格式化并返回坐标字符串
        return degrees + "°" + minutes + "′" + seconds + "″";
    }

    /**
     * 更新位置显示信息。
     *
     * @param location 包含经纬度信息的位置对象。
     */
    private void updateLocationTexts(Location location) {
        // Degrees, minutes and seconds, truncated at each step. For example, 39.9042 gives 39°,
        // 0.9042 * 3600 = 3255 s, which is 54′15″. South and west show as S and W.
        latitudeText.setText((location.getLatitude() < 0 ? "S\n" : "N\n") + formatCoordinate(Math.abs(location.getLatitude())));
        longitudeText.setText((location.getLongitude() < 0 ? "W\n" : "E\n") + formatCoordinate(Math.abs(location.getLongitude())));

        // Shows the field altitude, written by the pressure listener until a location altitude
        // arrives, and by updatePressure after that.
        if (altitude != 0) {
            altitudeText.setText(getString(R.string.haiba) + "\n" + altitude);
        } else {
            altitudeText.setText(getString(R.string.haiba) + "\n--");
        }
        if (pressure != 0) {
            // pressure is written only by the pressure listener, so without a barometer this shows
            // -- even though updatePressure keeps an estimate in lastPressure.
            pressureText.setText(getString(R.string.qiya) + "\n" + lastPressure);
        } else {
            pressureText.setText(getString(R.string.qiya) + "\n--");
        }
    }

    /**
     * Each tap opens the calibration dialog first and then calls AndroidSdk.showFullAd with the
     * name full.
     */
    public void setupAdButton() {
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCheckDialog();

                AndroidSdk.showFullAd("full");
            }
        });
    }

    /**
     * 显示检查对话框
     *
     * @remarks 创建并显示一个自定义对话框，用于检查和校准指南针。
     */
    public void showCheckDialog() {
        // 创建对话框构建器
        checkDialog = new AlertDialog.Builder(activity, R.style.dialog).create();
        // 创建对话框布局
        View view = View.inflate(activity, R.layout.dialog_check, null);
        // 创建对话框的 OK 按钮
        TextView okView = view.findViewById(R.id.tv_yes);
        // 创建对话框的 Lottie 动画视图
        lottieView = view.findViewById(R.id.jiaozhundonghua);
        // 设置 OK 按钮的点击事件
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal fires the dismiss listener below, which stops the looping animation.
                checkDialog.dismiss();
            }
        });

        // 播放校准动画
        playCheckAnimation();
        // 设置对话框窗口动画样式
        Window dialogWindow = checkDialog.getWindow();
        // Same order as the GPS dialog: animation started, window styled, dialog shown, then the
        // custom view set.
        dialogWindow.setWindowAnimations(R.style.dialog_animation);
        // 设置点击外部取消对话框
        checkDialog.setCanceledOnTouchOutside(true);
        // 显示对话框
        checkDialog.show();
        // 设置对话框内容视图
        checkDialog.setContentView(view);
        // 设置对话框关闭时停止动画
        checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // lottieView is replaced on each call, so this stops the animation of the dialog
                // opened last; playCheckAnimation sets it to loop, so it runs until stopped.
                if (lottieView != null) {
                    lottieView.cancelAnimation();
                }
            }
        });
    }

    /**
     * 播放校准动画
     *
     * @remarks 使用 Lottie 动画库，播放指南针校准动画。
     */
    public void playCheckAnimation() {
        // 设置动画文件路径
        lottieView.setAnimation("data.json");
        // 设置动画缩放比例
        lottieView.setScale(10f);
        // 设置动画图片资源文件夹路径
        lottieView.setImageAssetsFolder("images/");
        // 设置动画循环播放
        lottieView.loop(true);
        // 设置动画播放速度
        lottieView.setSpeed(1.0f);
        // 播放动画
        lottieView.playAnimation();
    }

    /**
     * 点击事件处理方法
     *
     * @param view 被点击的视图
     */
    @Override
    public void onClick(View view) {
        // 执行触觉反馈
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        // 判断点击的视图 ID，执行相应操作
        if (view.getId() == R.id.tv_setting) {
            // 跳转到系统设置页面
            try {
                // The haptic feedback above ignores both the view's and the system's haptic
                // settings. This opens the main system Settings screen by explicit component in a
                // new task; if it cannot start, the exception is swallowed.
                Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings");
                intent.setComponent(comp);
                startActivity(intent);
            } catch (Exception e) {
                // 异常处理
            }
        }
    }

    /**
     * 地址查询方法
     * 根据给定的位置信息，使用 Geocoder 获取该位置的地址列表。
     *
     * @param location 需要查询地址的位置信息
     * @return 返回该位置的地址列表，如果位置为 null 或获取地址失败，则返回 null
     */
    private List<Address> reverseGeocode(Location location) {
        // Returns null for a null location or any exception, and otherwise the Geocoder list,
        // which may be empty; at most one result is asked for.
        List<Address> addresses = null;
        if (location != null) {
            try {
                // 使用 Geocoder 获取地址列表
                addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e) {
                // 异常处理
                e.printStackTrace();
                Log.e("获取地址失败", "fragment");
            }
        }
        return addresses;
    }


    /**
     * 更新压力值
     *
     * @param altitude 海拔高度，单位为米
     *                 <p>
     *                 该方法根据海拔高度更新左右量程的显示，没有气压传感器时根据海拔估算气压。
     */
    private void updatePressure(double altitude) {
        // Keeps only whole meters for display; the fraction still counts in the comparisons below.
        this.altitude = (int) altitude;
        // 计算当前海拔高度差
        double changeAltitude = altitude - lastAltitude;
        // lastAltitude advances only when the change exceeds 2 m, so small steps add up against it
        // until they pass 2 m.
        if (Math.abs(changeAltitude) > 2.0) {
            // 更新左量程数据
            Log.e("log1", Math.log(3000) + " log2 " + Math.log(altitude));
            if (altitude < 1.5) {
                // Altitudes below 1.5 m, including negative ones, pin the gauge at 0.6.
                leftScale.setProgress(0.6f);
            } else {
                leftScale.setProgress((float) (100 * AltitudeCalculator.logScale(3000, altitude) / 100 + 0.1));
            }
            lastAltitude = (int) altitude;
        } else {
            if (altitude < 1.5) {
                leftScale.setProgress(0.6f);
            }
        }

        // Without a barometer the gauge is fed an estimate: 760 mmHg less 12 mmHg per km, times
        // 1.33322368 hPa per mmHg. For example 1000 m gives 748 mmHg, about 997.25 hPa, which maps
        // to degree 44.
        if (!hasPressureSensor) {
            // 无气压传感器，根据海拔估算气压值
            altitude = (760 - altitude / 1000 * 12) * 1.33322368;

            // 计算压力差
            Log.e("isPresureSensor", "" + altitude);
            // From here altitude holds the estimated pressure in hPa. The estimate leaves the 860
            // to 1060 range above about 9579 m, pinning the gauge at 0, and below about -2922 m,
            // pinning it at 1.
            double pressureChange = altitude - lastPressure;
            // Same 2 hPa change test and lastPressure update as the pressure listener.
            if (Math.abs(pressureChange) > 2) {
                // 更新压力值
                lastPressure = (float) altitude;
                // 更新展示界面
                if (altitude > minPressure && altitude < maxPressure) {
                    float value = (float) (altitude - standardPressure);
                    int degree;
                    if (value > 0) {
                        degree = (int) (value / (maxPressure - standardPressure) * 50 + 50);
                    } else {
                        degree = (int) (value / (standardPressure - minPressure) * 50 + 50);
                        Log.e("DDDD", "progerss" + degree);
                    }
                    rightScale.setProgress((float) degree / 100);
                } else if (altitude <= minPressure) {
                    rightScale.setProgress(0);
                } else {
                    rightScale.setProgress(1);
                }
            }
        }
    }


    /**
     * 显示无传感器对话框
     */
    private void showNoSensorDialog() {
        // 创建一个AlertDialog对象，并设置样式
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.dialog).create();

        // 获取对话框布局文件
        View viewDialog = View.inflate(getActivity(), R.layout.dialog_no_sensor, null);

        // 获取对话框中的控件
        TextView okText = viewDialog.findViewById(R.id.dialog_no_sensor_ok);
        // Shown from initSensors when the orientation sensor lookup throws; both buttons only
        // dismiss it.
        View closeBtn = viewDialog.findViewById(R.id.dialog_no_sensor_close_id);

        // 设置关闭按钮的点击事件
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                alertDialog.dismiss();
            }
        });

        // 设置确认按钮的点击事件
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                alertDialog.dismiss();
            }
        });

        // 获取窗口对象，并设置对话框动画
        Window dialogWindow = alertDialog.getWindow();
        // Styled and shown like the other dialogs, with the custom view set after show.
        dialogWindow.setWindowAnimations(R.style.dialog_animation);

        // 设置点击外部区域是否响应事件
        alertDialog.setCanceledOnTouchOutside(true);

        // 显示对话框
        alertDialog.show();

        // 为对话框设置布局
        alertDialog.setContentView(viewDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("chfq", "=requestCode=" + requestCode);

        // Only 1000, the location settings request from showGpsDialog, triggers a refresh.
        switch (requestCode) {
            case 1000:
                updateLocation();
                // 重新刷新一下
                break;

            default:
                break;
        }
    }

    /**
     * 判断网络是否可用
     *
     * @param context 上下文对象
     * @return true 表示网络可用，false 表示网络不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // 获取网络信息管理器
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // 如果获取失败，则返回 false
        if (manager == null) {
            // Looks the service up through the application context, so any context passed in
            // works.
            return false;
        }

        // 获取当前正在使用的网络信息
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // 如果正在使用的网络信息为空或者网络未连接，则返回 false
        if (networkInfo == null || !networkInfo.isConnected()) {
            // Only a connected active network counts; one still connecting returns false.
            return false;
        }

        // 否则，返回 true
        return true;
    }

    // 将方位角规范到 0 到 360 之间
    private float normalizeAzimuth(float azimuth) {
        // Java's % keeps the dividend's sign, so adding 720 first keeps the result non-negative
        // for inputs down to -720; for example -10 gives 350 and 370 gives 10.
        return (azimuth + 720) % 360;
    }
}
