/*
 * Rescales Android display metrics so a design size in pixels maps onto the screen width in
 * portrait or the screen height in landscape. The first adaptScreen call computes a target
 * density, scaled density and dpi into static fields. Later calls reuse them, so the values stay
 * fixed for the process even after rotation. cancelAdaptScreen restores the system values, and
 * isAdaptScreen compares application density with system density. The remaining methods report
 * status bar height, screen size and metric logs.
 */
package com.sollano.uu.tools;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class ScreenUtils {

	/**
	 * Zero in all three means not yet computed. Both adaptScreen overloads share these fields, so
	 * whichever runs first fixes the values for the other.
	 */
	private static float finalScaledDensity = 0;
	private static float finalDensity = 0;
	private static int finalDensityDpi = 0;


	/**
	 * 按照设计尺寸 supportDensity（竖屏为宽度，横屏为高度，单位px）修改 density、scaledDensity、densityDpi
	 */
	public static Resources adaptScreen(Resources resources, int supportDensity) {
		// Returns the Resources unchanged for null input or a non-positive design size, which also
		// avoids dividing by zero.
		if (resources == null || supportDensity <= 0) {
			return resources;
		}
		try {
			// 读取目前的Density和DensityDpi值
			DisplayMetrics dm = resources.getDisplayMetrics();
			// 计算目标density值
			if (finalDensity == 0 && finalScaledDensity == 0 && finalDensityDpi == 0) {

				// Example: a portrait screen 1080 pixels wide with a design width of 360 gives
				// density 3.0 and densityDpi 480.
				if (isScreenVertical(resources)) {
					finalDensity = dm.widthPixels / (float) supportDensity;// 水平方向的density
				} else {
					finalDensity = dm.heightPixels / (float) supportDensity;// 竖直方向的density;
				}
				// Keeps the user's font scale: if scaledDensity was 1.15 times density, the new
				// scaledDensity is 1.15 times the new density.
				finalScaledDensity = finalDensity * (dm.scaledDensity / dm.density);
				// 160 is the baseline dpi at which one dp equals one pixel. The cast truncates, so
				// density 2.75 gives 440.
				finalDensityDpi = (int) (160 * finalDensity);
				// 变更density、scaledDensity、densityDpi值为目标值
				dm.density = finalDensity;
				dm.scaledDensity = finalScaledDensity;
				dm.densityDpi = finalDensityDpi;

			} else {
				// 变更density、scaledDensity、densityDpi值为目标值
				dm.density = finalDensity;
				dm.scaledDensity = finalScaledDensity;
				dm.densityDpi = finalDensityDpi;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resources;
	}



	//获取状态栏高度的方法
	public static int getStatusBarHeight() {
		// Reads the platform status_bar_height dimension from system resources, so the result is
		// in physical pixels and unaffected by the adapted metrics. An identifier of 0 makes
		// getDimensionPixelSize throw Resources.NotFoundException.
		Resources system = Resources.getSystem();
		int identifier = system.getIdentifier("status_bar_height", "dimen", "android");
		return system.getDimensionPixelSize(identifier);
	}

	//打印屏幕各项参数数据的方法
	public static void displayScreenLog(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Log.e("screen", "width: " + dm.widthPixels + "\nheight: " + dm.heightPixels + "\ndensity: " +
				dm.density + "\ndensityDpi: " + dm.densityDpi);
	}


	/**
	 * @param activity       目标activity
	 * @param supportDensity 设计尺寸（竖屏为宽度，横屏为高度，单位px）
	 */
	public static void adaptScreen(Activity activity, int supportDensity) {

		// Returns without changes for a null activity or a non-positive design size.
		if (activity == null || supportDensity <= 0) {
			return;
		}

		try {
			// 系统原始的显示参数
			DisplayMetrics systemDm = Resources.getSystem().getDisplayMetrics();
			DisplayMetrics appDm = activity.getApplication().getResources().getDisplayMetrics();
			DisplayMetrics activityDm = activity.getResources().getDisplayMetrics();
			if (finalDensity == 0 && finalScaledDensity == 0 && finalDensityDpi == 0) {
				Log.e("screen", "systemDm -> density:" + systemDm.density);
				Log.e("screen", "systemDm -> scaledDensity:" + systemDm.scaledDensity);
				Log.e("screen", "systemDm -> densityDpi:" + systemDm.densityDpi);
				if (isScreenVertical(activity.getResources())) {
					// Pixel sizes come from the activity's metrics, so the activity's orientation
					// at the first call decides which side maps to the design size.
					finalDensity = activityDm.widthPixels / (float) supportDensity;// 水平方向的density
				} else {
					finalDensity = activityDm.heightPixels / (float) supportDensity;// 竖直方向的density;
                }
				// Takes the font ratio from the system metrics rather than the activity's, so an
				// already altered activity does not skew it.
				finalScaledDensity = finalDensity * (systemDm.scaledDensity / systemDm.density);
				finalDensityDpi = (int) (160 * finalDensity);

				// 变更density、scaledDensity、densityDpi值为目标值
				activityDm.density = finalDensity;
				activityDm.scaledDensity = finalScaledDensity;
				activityDm.densityDpi = finalDensityDpi;
				appDm.density = finalDensity;
				appDm.scaledDensity = finalScaledDensity;
				appDm.densityDpi = finalDensityDpi;

				// 增加字体缩放的监听
				activity.getApplication().registerComponentCallbacks(new ComponentCallbacks() {
					@Override
					public void onConfigurationChanged(Configuration newConfig) {
						// 监听字体大小的变化，重新读取scaledDensity
						if (newConfig != null && newConfig.fontScale > 0) {
							Log.e("screen", "onConfigurationChanged:" + newConfig.fontScale);
							// After a font size change, the application's scaledDensity is read
							// again and divided by the system density to get the new font ratio.
							// Only the application metrics receive the result here; an activity
							// picks it up on its next adaptScreen call.
							float newScaleDensity = activity.getApplication().getResources().getDisplayMetrics().scaledDensity;
							finalScaledDensity = finalDensity * (newScaleDensity / systemDm.density);
							appDm.scaledDensity = finalScaledDensity;
						}
					}

					@Override
					public void onLowMemory() {

					}
				});

				Log.e("screen", "density:" + appDm.density);
				Log.e("screen", "scaledDensity:" + appDm.scaledDensity);
				Log.e("screen", "densityDpi:" + appDm.densityDpi);
			} else {
				Log.e("screen1", "density:" + appDm.density);
				Log.e("screen1", "scaledDensity:" + appDm.scaledDensity);
				Log.e("screen1", "densityDpi:" + appDm.densityDpi);
				// Later calls only copy the stored values into the current activity's metrics,
				// then mirror them into the application's metrics.
				activityDm.density = finalDensity;
				activityDm.scaledDensity = finalScaledDensity;
				activityDm.densityDpi = finalDensityDpi;
				appDm.density = activityDm.density;
				appDm.scaledDensity = activityDm.scaledDensity;
				appDm.densityDpi = activityDm.densityDpi;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//取消屏幕适配，恢复数据
	public static void cancelAdaptScreen(Activity activity) {
		try {
			// 恢复最初的屏幕参数数据
			DisplayMetrics systemDm = Resources.getSystem().getDisplayMetrics();
			DisplayMetrics appDm = activity.getApplication().getResources().getDisplayMetrics();
			DisplayMetrics activityDm = activity.getResources().getDisplayMetrics();
			// Copies system values back into both metrics objects. The static values are kept, so
			// a later adaptScreen reapplies them without recomputing.
			activityDm.density = systemDm.density;
			activityDm.scaledDensity = systemDm.scaledDensity;
			activityDm.densityDpi = systemDm.densityDpi;
			appDm.density = systemDm.density;
			appDm.scaledDensity = systemDm.scaledDensity;
			appDm.densityDpi = systemDm.densityDpi;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//判断是否处于适配状态
	public static boolean isAdaptScreen(Activity activity) {
		try {
			DisplayMetrics systemDm = Resources.getSystem().getDisplayMetrics();
			DisplayMetrics appDm = activity.getApplication().getResources().getDisplayMetrics();
			// Only density is compared, so if the computed density happens to equal the system
			// density, the adapted state reads as false.
			if (systemDm.density != appDm.density) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	public static int[] getScreenSize(Context context) {
		int[] size = new int[2];
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Height is at index 0 and width at index 1, both in pixels for the current orientation.
		size[0] = dm.heightPixels;
		size[1] = dm.widthPixels;
		return size;
	}

	/**
	 * 判断手机旋转状态
	 *
	 * @return true:垂直;false:水平
	 */
	private static boolean isScreenVertical(Resources rs) {
		if (rs != null) {
			Configuration configuration = rs.getConfiguration();
			// Null resources or a null configuration count as vertical, while landscape or an
			// undefined orientation counts as horizontal.
			if (configuration != null && configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
				return false;
			}
		}
		return true;
	}
}
