/*
 * Shows the splash layout, then after two seconds opens GameSdkActivity and finishes itself, so
 * Back doesn't return to the splash.
 */
package com.game.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import wh.bing.lin.R;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("TAG", "~~SplashActivity 初始化");
        setContentView(R.layout.activity_splash);

        
        // 跳转到游戏界面
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                // The Handler uses the main looper, so this runs on the UI thread 2000 ms after
                // onCreate.
                Intent intent = new Intent(SplashActivity.this, GameSdkActivity.class);
                startActivity(intent);
                finish();//结束当前activity
                Log.i("TAG", "~~goto");
                // Called right after startActivity and finish, so the fade animations apply to
                // this switch.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
        }, 2000);// 延迟多长时间


    }
}
