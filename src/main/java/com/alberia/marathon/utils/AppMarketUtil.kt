package com.alberia.marathon.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import com.alberia.marathon.R
import com.jalroto.amsu_lib_ble2.util.AppToastUtil

/**
 * 跳转各大应用市场工具类
 */
object AppMarketUtil {

    //应用包名
    private var pageName = "com.alberia.marathon"
    //各大应用市场包名

    interface MarketPageName {
        /**
         * Store package names used as intent targets; getPackNameByChannel refers only to huawei,
         * tencent, qihoo, dragon, hiapk and baidu.
         */
        companion object {
            //华为
            val huawei = "com.huawei.appmarket"
            //小米
            val xiaomi = "com.xiaomi.market"
            //应用宝
            val tencent = "com.tencent.android.qqdownloader"
            //OPPO
            val oppo = "com.oppo.market"
            val goapk = "cn.goapk.market"
            //百度
            val baidu = "com.baidu.appsearch"
            //豌豆荚
            val wandoujia = "com.wandoujia.phoenix2"
            //应用汇
            val yingyonghui = "com.yingyonghui.market"
            //安卓应用市场
            val hiapk = "com.hiapk.marketpho"
            val yulong = "com.yulong.android.coolmart"
            //联想
            val lenovo = "com.lenovo.leos.appstore"
            //360
            val qihoo = "com.qihoo.appstore"
            val coolapk = "com.coolapk.market"
            val assistant = "com.pp.assistant"
            val qqpimsecure = "com.tencent.qqpimsecure"
            //中兴
            val zte = "zte.com.market"
            val mappn = "com.mappn.gfan"
            //91助手
            val dragon = "com.dragon.android.pandaspace"
        }
    }

    /**
     * 跳转各大应用市场
     */
    fun gotoMarket(context: Context) {
        // Null when the package manager, the application info or its meta-data is unavailable;
        // null then hits the else branch of getPackNameByChannel and becomes "".
        val name = getChannelName(context) //获得渠道名称


        Log.e("channel", name.toString())


        gotoMarket(context, getPackNameByChannel(name))
    }

    /**
     * 跳转应用市场app 详情界面
     */
    private fun gotoMarket(context: Context, marketPageName: String) {
        //判断是否安装了渠道对应的应用市场
        if (isAvilible(context, marketPageName)) {
            // Uses the fixed pageName as the app to show, not context.packageName.
            launchAppDetail(context, pageName, marketPageName)
        } else {
            // The channel is read a second time here to build the store label; an empty package
            // name from an unmapped channel matches no installed package, so that case ends up
            // here.
            AppToastUtil.showShortToast(context,"很抱歉未检测到您下载【${context.getString(R.string.app_name)}】的应用市场(${getMarketName(
                getChannelName(context)
            )})")
        }
    }

    /**
     * Gives the toast's display label for a channel; its keys are the same six as in
     * getPackNameByChannel.
     */
    private fun getMarketName(channel: String?):String{
        return when(channel){
            "huawei" -> "华为应用商店"
            "tencent" -> "应用宝"
            "c360" -> "360应用市场"
            "c91" -> "91助手"
            "androidmarket" -> "安卓应用市场"
            "baidu" -> "百度应用市场"
            else -> "tencent"
        }
    }


    /**
     * For example, channel "c360" gives "com.qihoo.appstore" and channel "xiaomi" gives "".
     */
    private fun getPackNameByChannel(channel: String?):String{
        return when(channel){
            "huawei" -> MarketPageName.huawei
            "tencent" -> MarketPageName.tencent
            "c360" -> MarketPageName.qihoo
            "c91" -> MarketPageName.dragon
            "androidmarket" -> MarketPageName.hiapk
            "baidu" -> MarketPageName.baidu
            else ->  ""
        }
    }

    /**
     * 启动到应用商店app详情界面
     *
     * @param appPkg    目标App的包名
     * @param marketPkg 应用商店包名 ,如果为""则由系统弹出应用商店列表供用户选择,否则调转到目标市场的应用详情界面，某些应用商店可能会失败
     */
    private fun launchAppDetail(context: Context, appPkg: String, marketPkg: String) {
        try {
            // No intent is sent for an empty app package.
            if (TextUtils.isEmpty(appPkg)) return
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // When called from gotoMarket, marketPkg has already passed isAvilible, so the intent
            // is always bound to that store.
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.`package` = marketPkg
            }
            // Needed because the context may be a non-Activity context, and starting an activity
            // from one requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Failures such as no activity handling the market URI are only printed, so the user
            // sees nothing.
            e.printStackTrace()
        }
    }

    /**
     * 判断是否安装了指定的应用市场
     * @param context 上下文
     * @param packageName 应用市场的包名
     * @return 是否安装了应用市场
     */
    private fun isAvilible(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // 获取所有已安装程序的包信息
        val pinfo = packageManager.getInstalledPackages(0)
        // Collects every installed package name and then tests membership, scanning the whole list
        // on each call.
        val pName = ArrayList<String>()
        if (pinfo != null) {
            for (i in pinfo.indices) {
                pName.add(pinfo[i].packageName)
            }
        }
        return pName.contains(packageName)
    }

    /**
     * 获取应用渠道名
     */
    private fun getChannelName(context: Context?): String? {
        // Stays null unless the package manager, the application info and its meta-data bundle are
        // all present.
        var channelName: String? = null
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo? = null
        try {
            //获取包管理器
            packageManager = context?.packageManager
            if (packageManager != null) {
                //获取应用程序信息,其中包含了在AndroidManifest.xml中配置的meta-data
                applicationInfo = packageManager.getApplicationInfo(
                    context!!.packageName,
                    PackageManager.GET_META_DATA
                )
            }

            if (applicationInfo != null && applicationInfo.metaData != null) {
                // Bundle.get returns the raw value, so toString turns non-string meta-data into
                // text; an absent key gives the text "null", which matches no channel and maps to
                // "".
                channelName = applicationInfo.metaData["UMENG_CHANNEL"].toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return channelName
    }
}
