/*
 * Static helpers that report device details as strings or arrays, read from Build, system
 * services, a secure setting or a getprop subprocess. Only the ABI lookup caches its result, in
 * field a; every other method reads fresh values on each call.
 */
package com.tds.tapdb.b;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class f
{

	/**
	 * Filled by the first a() call and never empty after that, so later calls skip the subprocess.
	 */
	public static String a;

	/**
	 * 获取CPU架构
	 */
	public static String a()
	{
		if (TextUtils.isEmpty(a)){
			String abi = "armeabi";
			Process process = null;
			try{
				// Only the first output line is read; if there is no output, line is null, and the
				// throw falls back to "armeabi".
				process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = bufferedReader.readLine();
				// The checks run in order, so any value containing "x86", including "x86_64", maps
				// to "x86".
				if (line.contains("x86")){
					abi = "x86";
				}else if (line.contains("armeabi-v7a")){
					abi = "armeabi-v7a";
				}else if (line.contains("arm64-v8a")){
					abi = "arm64-v8a";
				}else{
					abi = "armeabi";
				}
			}catch (Exception e){
				abi = "armeabi";
			}finally{
				// destroy() also closes the process's streams, and with them the reader
				if (process != null){
					process.destroy();
				}
			}
			a = abi;
			return abi;
		}
		return a;
	}

	/**
	 * 获取当前设备屏幕尺寸
	 * @return int[] 返回参数列表：[0]=宽 [1]=高
	 */
	public static int[] a(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Puts the larger side first, so a portrait 1080×2340 screen becomes {2340, 1080}.
		if (height>width){
			int d = width;
			width = height;
			height = d;
		}

		int[] result = { width, height };
		return result;
	}

	/**
	 * 获取手机品牌
	 */
	public static String b()
	{
		return !TextUtils.isEmpty(Build.BRAND) ? Build.BRAND : "";
	}



	/**
	 * 获取Pure模式
	 */
	public static String b(Context context)
	{
		// Returns "pure" only when the setting equals 0. A missing setting reads as -1 and, like
		// any other value, gives null.
		int pure = Settings.Secure.getInt(context.getContentResolver(), "pure_mode_state", -1);
		if (pure == 0)
			return "pure";
		return null;
	}

	/**
	 * 获取设备的型号
	 */
	public static String c()
	{
		return !TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : "";
	}

	/**
	 * @return {总内存，总硬盘存储}
	 */
	public static String[] c(Context context){
		String[] ret = new String[2];
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);

		DecimalFormat decimalFormat = new DecimalFormat("0.00");

		// totalMem is in bytes and is divided by 1024 three times; 8589934592 bytes formats as
		// "8.00GB".
		float totalGb = memoryInfo.totalMem /1024f/1024f/1024f;
		ret[0] = decimalFormat.format(totalGb)+"GB";

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// The product is a long before the float division. A block size of 4096 with 31250000
		// blocks is 128000000000 bytes, which formats as "119.21GB".
		totalGb = blockSize * stat.getBlockCount() /1024f/1024f/1024f;

		ret[1] = decimalFormat.format(totalGb) + "GB";

		return ret;

	}

	/**
	 * 设备名称
	 */
	public static String d()
	{
		String model = !TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : "unknown";
		String brand = !TextUtils.isEmpty(Build.BRAND) ? Build.BRAND : "unknown";
		// Model comes first, then brand, and each falls back to "unknown".
		return model + " " + brand;
	}

	public static boolean d(Context context)
	{
		return g.i().c(context);
	}


	/**
	 * 获取手机系统版本号
	 */
	public static String e()
	{
		// Falls back to "UNKNOWN" in capitals, unlike d(), which uses lowercase.
		String osVersion = Build.VERSION.RELEASE;
		if (osVersion == null)
			osVersion = "UNKNOWN";
		return osVersion;
	}

	/**
	 * 设备位数 32-64
	 */
	public static String f()
	{
		String cpuAbi64[] = Build.SUPPORTED_64_BIT_ABIS;
		// Any listed 64-bit ABI gives "64"; an empty array gives "32".
		return cpuAbi64.length > 0 ? "64" : "32";
	}

	/**
	 * 判断是否为小米手机
	 */
	public static boolean g()
	{
		String manufacturer = Build.MANUFACTURER;
		r.a("manufacturer:" + manufacturer);
		// The manufacturer is compared to a fixed name ignoring case, so any capitalisation of
		// that name returns true.
		if ("xiaomi".equalsIgnoreCase(manufacturer))
		{
			return true;
		}
		return false;
	}

}
