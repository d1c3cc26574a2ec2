/*
 * Activity that turns the origin, destination and title passed in args into a map direction URI.
 * It opens that URI in the map app if the app is installed and shows a toast otherwise, and
 * finishes at once in both cases so it never stays on screen.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class OpenBaiduNavigation extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //接受Activity活动中传递过来的intent
        Intent intent0=getIntent();
        //创建Intent对象，用于启动百度地图
        Intent intent1 = new Intent();
        //获取参数数组，[0]-坐标A；[1]-坐标B；[2]-导航标题
        String [] strarr=intent0.getExtras().getStringArray("args");
        //获取目标坐标(strarr=lat,lng)
        String [] deslatlng=strarr[1].toString().split(",");
        //获取lat、lng
        String deslat=deslatlng[0];
        String deslng=deslatlng[1];
        //获取我的位置坐标(strarr=lat,lng)
        String [] mylatlng=strarr[0].toString().split(",");
        //获取lat、lng
        String mylat=mylatlng[0];
        String mylng=mylatlng[1];
        //标题
        String argtitle=strarr[2].toString();
        if(isInstalled("com.baidu.BaiduMap")){
            intent1.setPackage("com.baidu.BaiduMap");
            // Only the title is URI-encoded; the coordinates go in unchanged, so they must not
            // contain characters that break the query string.
            intent1.setData(Uri.parse("baidumap://map/direction?origin=name:我的位置|latlng:"+mylat+","+mylng+"" +
                    "&destination=latlng:"+deslat+","+deslng+"|name:"+Uri.encode(argtitle)+"&mode=driving&sy=3&index=0&target=1"));
            startActivity(intent1);
            this.finish();
        }else{
            Toast.makeText(getApplicationContext(), "未找到百度地图,无法导航!", Toast.LENGTH_LONG).show();

            this.finish();//结束此界面
        }

        }
    //判断应用是否已安装
    private boolean isInstalled(String packageName) {
        try {
            // Looking up the package with flags 0 only checks that it exists;
            // NameNotFoundException means it is not installed.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //暂停应用时执行
    @Override
    protected void onPause() {
        super.onPause();
    }
    //当前活动被重新显示给用户的时候会调用它
    @Override
    protected void onResume() {
        super.onResume();
    }
    }
