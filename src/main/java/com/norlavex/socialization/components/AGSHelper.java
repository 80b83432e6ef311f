/*
 * Central singleton for the game's third-party SDK helpers. It keeps the CP-supplied data-submit
 * and share callbacks in static fields that the individual helpers read when they finish work. It
 * also owns the fixed thread pool they run blocking SDK calls on. It loads two key-value property
 * files from external storage: a shared system file read by initSystemProp and a per-package
 * player file read by initGameProp, each into a lazily created map. Per-platform share switches
 * are plain flags set through chainable setters. The getX helper accessors only forward to each
 * helper's own singleton.
 */
package com.norlavex.socialization.components;

import android.app.Activity;
import android.os.Environment;

import com.norlavex.socialization.alipay.AliPayHelper;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.gash.GashHelper;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.play.GooglePlayHelper;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;
import com.norlavex.socialization.interfaces.OnAGSDataSubmitCallback;
import com.norlavex.socialization.interfaces.OnAGSShareCallback;
import com.norlavex.socialization.line.LINEHelper;
import com.norlavex.socialization.mycard.MyCardHelper;
import com.norlavex.socialization.naver.NaverHelper;
import com.norlavex.socialization.onestore.OneStoreHelper;
import com.norlavex.socialization.sina.WeiBoHelper;
import com.norlavex.socialization.tencent.TencentHelper;
import com.norlavex.socialization.twitter.TwitterHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.socialization.wechat.WeChatHelper;
import com.norlavex.support.utils.FileUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * EGLS游戏第三方助手
 */
public class AGSHelper {
    /**
     * Created lazily in getInstance; the constructor is private, so this is the only AGSHelper
     * object.
     */
    private static AGSHelper instance = null;

    /**
     * Static so helpers such as AliPayHelper can read it directly; each checks for null and skips
     * reporting when none is set, and it may be called on a pool thread.
     */
    public static OnAGSDataSubmitCallback onAGSDataSubmitCallback = null;                           // 数据提交回调监听器
    public static OnAGSShareCallback onAGSShareCallback = null;                                     // 分享回调监听器

    /**
     * Static and set only by initSystemProp, so getPackageName returns null until that has run.
     */
    private static String packageName = null;                                                       // 包名
    /**
     * Sized once, when the singleton is built, from the processors the runtime reports; on an
     * 8-core device the pool has 8 threads.
     */
    private final int fixedThreadCount = Runtime.getRuntime().availableProcessors();                // 计算当前可用Processor数
    /**
     * Created together with the singleton and shared by every helper that calls
     * getFixedExecutorService; a fixed pool queues extra tasks until a thread is free.
     */
    private ExecutorService fixedExecutorService = Executors.newFixedThreadPool(fixedThreadCount);  // 可重用固定线程数的线程池

    /**
     * Stored by initSystemProp.
     */
    private Activity gameActivity = null;                                                           // 渲染界面
    /**
     * Created on first access by getSysPropData and filled from egls.prop in initSystemProp.
     */
    private HashMap<String, String> sysPropData;                                                    // 系统参数数据
    /**
     * Created on first access by getGamePropData and filled from player.prop in initGameProp.
     */
    private HashMap<String, String> gamePropData;                                                   // 玩家数据
    /**
     * Null until initSystemProp runs.
     */
    private File sysPropFile;                                                                       // 系统参数文件
    /**
     * Null until initGameProp runs.
     */
    private File gamePropFile;                                                                      // 玩家数据

    private boolean isSignInWithGoogle = false;                                                     // Google 纯授权登录
    /**
     * All share switches start false and change only through their setters; nothing in this class
     * reads them except their own getters.
     */
    private boolean isOpenWechatShare = false;                                                      // 微信分享开关
    private boolean isOpenQQShare = false;                                                          // QQ分享开关
    private boolean isOpenWeiboShare = false;                                                       // 微博分享开关
    private boolean isOpenFacebookShare = false;                                                    // Facebook分享
    private boolean isOpenLINEShare = false;                                                        // LINE分享
    private boolean isOpenTwitterShare = false;                                                     // Twitter分享
    private boolean isOpenNaverCafeShare = false;                                                   // NaverCafe分享

    private AGSHelper() {
    }

    /**
     * 获取单一实例-单一接口
     *
     * @return AGSHelper
     */
    public static synchronized AGSHelper getInstance() {
        // synchronized so two threads making the first call at once cannot create two instances.
        if (null == instance) {
            instance = new AGSHelper();
        }
        return instance;
    }

    /**
     * 设置SDK数据提交监听器[CP使用]
     *
     * @param onAGSDataSubmitCallback OnAGSDataSubmitCallback
     */
    public void setOnAGSDataSubmitCallback(OnAGSDataSubmitCallback onAGSDataSubmitCallback) {
        // Writes the static field, so the most recent listener replaces any earlier one for every
        // helper.
        AGSHelper.onAGSDataSubmitCallback = onAGSDataSubmitCallback;
    }

    /**
     * 支付宝助手
     *
     * @return AliPayHelper
     */
    public AliPayHelper getAliPayHelper() {
        // No state is kept here; each payment and social getter returns that helper's own
        // singleton.
        return AliPayHelper.getInstance();
    }

    /**
     * 谷歌支付助手
     *
     * @return GooglePlayHelper
     */
    public GooglePlayHelper getGooglePlayHelper() {
        return GooglePlayHelper.getInstance();
    }

    /**
     * 点卡支付助手
     *
     * @return MyCardHelper
     */
    public MyCardHelper getMyCardHelper() {
        return MyCardHelper.getInstance();
    }

    /**
     * Onestore支付助手
     *
     * @return OneStoreHelper
     */
    public OneStoreHelper getOneStoreHelper() {
        return OneStoreHelper.getInstance();
    }

    /**
     * Gash支付助手
     *
     * @return GashHelper
     */
    public GashHelper getGashHelper() {
        return GashHelper.getInstance();
    }

    /**
     * 设置SDK分享监听器[CP使用]
     *
     * @param onAGSShareCallback OnAGSShareCallback
     */
    public void setOnAGSShareCallback(OnAGSShareCallback onAGSShareCallback) {
        AGSHelper.onAGSShareCallback = onAGSShareCallback;
    }

    /**
     * 是否开启微信分享
     *
     * @return boolean
     */
    public boolean isOpenWechatShare() {
        return isOpenWechatShare;
    }

    /**
     * 开启微信分享
     *
     * @param openWechatShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenWechatShare(boolean openWechatShare) {
        isOpenWechatShare = openWechatShare;
        // Returns the singleton, which is this same object, so calls can chain, e.g.
        // getInstance().setOpenWechatShare(true).setOpenQQShare(true).
        return instance;
    }

    /**
     * 微信助手
     *
     * @return WeChatHelper
     */
    public WeChatHelper getWeChatHelper() {
        return WeChatHelper.getInstance();
    }

    /**
     * 是否开启QQ分享
     *
     * @return boolean
     */
    public boolean isOpenQQShare() {
        return isOpenQQShare;
    }

    /**
     * 开启QQ分享
     *
     * @param openQQShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenQQShare(boolean openQQShare) {
        isOpenQQShare = openQQShare;
        return instance;
    }

    /**
     * QQ助手
     *
     * @return TencentHelper
     */
    public TencentHelper getTencentHelper() {
        return TencentHelper.getInstance();
    }

    /**
     * 是否开启微博分享
     *
     * @return boolean
     */
    public boolean isOpenWeiboShare() {
        return isOpenWeiboShare;
    }

    /**
     * 开启微博分享
     *
     * @param openWeiboShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenWeiboShare(boolean openWeiboShare) {
        isOpenWeiboShare = openWeiboShare;
        return instance;
    }

    /**
     * 微博助手
     *
     * @return WeiBoHelper
     */
    public WeiBoHelper getWeiBoHelper() {
        return WeiBoHelper.getInstance();
    }

    /**
     * 是否使用Google纯登录授权
     *
     * @return boolean
     */
    public boolean isSignInWithGoogle() {
        return isSignInWithGoogle;
    }

    /**
     * Google纯登录授权
     *
     * @param signInWithGoogle boolean
     */
    public void setSignInWithGoogle(boolean signInWithGoogle) {
        // Unlike the share setters it returns nothing, so it cannot be chained.
        isSignInWithGoogle = signInWithGoogle;
    }

    /**
     * Google登录授权助手
     *
     * @return GoogleSignInHelper
     */
    public GoogleSignInHelper getGoogleSignInHelper() {
        return GoogleSignInHelper.getInstance();
    }

    /**
     * Google游戏助手
     *
     * @return GoogleGamesHelper
     */
    public GoogleGamesHelper getGoogleGamesHelper() {
        return GoogleGamesHelper.getInstance();
    }

    /**
     * 检测Google Play Services是否激活，未装或已过期则弹出激活框
     *
     * @param activity Activity
     * @return boolean
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than ConnectionResult.SUCCESS means the services cannot be used now.
        final int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // The dialog is shown only when the user can resolve the error, but false is returned
            // either way, so callers must check again after the user acts.
            if (googleAPI.isUserResolvableError(result)) {
                // 9000 is the request code the dialog's result carries back to the activity's
                // onActivityResult.
                googleAPI.getErrorDialog(activity, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * 是否开启Facebook分享
     *
     * @return boolean
     */
    public boolean isOpenFacebookShare() {
        return isOpenFacebookShare;
    }

    /**
     * 开启Facebook分享
     *
     * @param openFacebookShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenFacebookShare(boolean openFacebookShare) {
        isOpenFacebookShare = openFacebookShare;
        return instance;
    }

    /**
     * Facebook助手
     *
     * @return FacebookHelper
     */
    public FacebookHelper getFacebookHelper() {
        return FacebookHelper.getInstance();
    }

    /**
     * 是否开启Line分享
     *
     * @return boolean
     */
    public boolean isOpenLINEShare() {
        return isOpenLINEShare;
    }

    /**
     * 开启Line分享
     *
     * @param openLINEShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenLINEShare(boolean openLINEShare) {
        isOpenLINEShare = openLINEShare;
        return instance;
    }

    /**
     * LINE助手
     *
     * @return LINEHelper
     */
    public LINEHelper getLINEHelper() {
        return LINEHelper.getInstance();
    }

    /**
     * 是否开启Twitter分享
     *
     * @return boolean
     */
    public boolean isOpenTwitterShare() {
        return isOpenTwitterShare;
    }

    /**
     * 开启Twitter分享
     *
     * @param openTwitterShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenTwitterShare(boolean openTwitterShare) {
        isOpenTwitterShare = openTwitterShare;
        return instance;
    }

    /**
     * Twitter助手
     *
     * @return TwitterHelper
     */
    public TwitterHelper getTwitterHelper() {
        return TwitterHelper.getInstance();
    }

    /**
     * 是否开启NaverCafe分享
     *
     * @return boolean
     */
    public boolean isOpenNaverCafeShare() {
        return isOpenNaverCafeShare;
    }

    /**
     * 开启NaverCafe分享
     *
     * @param openNaverCafeShare boolean
     * @return AGSHelper
     */
    public AGSHelper setOpenNaverCafeShare(boolean openNaverCafeShare) {
        isOpenNaverCafeShare = openNaverCafeShare;
        return instance;
    }

    /**
     * NaverCafe助手
     *
     * @return NaverHelper
     */
    public NaverHelper getNaverHelper() {
        return NaverHelper.getInstance();
    }

    /**
     * 初始化游戏参数文件
     *
     * @param activity Activity
     */
    public void initGameProp(Activity activity) {
        // 获取外部存储路径
        String extDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EGLS";

        // Builds <external storage>/EGLS, the same base directory initSystemProp uses.
        File extDir = new File(extDirPath);
        if (null != extDir && !extDir.exists()) {
            extDir.mkdirs();
        }

        // The subdirectory name is the package name passed through AGSTools.enCode, so each game
        // gets its own folder while egls.prop stays shared in EGLS.
        File workDir = new File(extDir.getAbsolutePath() + File.separator + AGSTools.enCode(activity.getPackageName()));
        if (null != workDir && !workDir.exists()) {
            workDir.mkdirs();
        }

        String gamePropFilePath = workDir.getAbsolutePath() + File.separator + "player.prop";

        gamePropFile = new File(gamePropFilePath);
        // If creation throws, the error is only printed and the method goes on; the exists check
        // below then skips loading.
        if (null != gamePropFile && !gamePropFile.exists()) {
            try {
                gamePropFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 读取游戏参数文件信息
        if (gamePropFile.exists() && gamePropFile.isFile()) {
            // The file is read only when it exists and is a regular file; otherwise the map stays
            // as it was, empty on a first run.
            FileUtil.loadPropFile(gamePropFile, getGamePropData());
        }
    }

    /**
     * 初始化系统参数文件
     *
     * @param activity Activity
     */
    public void initSystemProp(Activity activity) {
        // The activity and package name are stored first, so getPackageName works after this call
        // even if the file steps below fail.
        gameActivity = activity;

        packageName = gameActivity.getPackageName();

        // 获取外部存储路径
        String extDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EGLS";

        File extDir = new File(extDirPath);
        if (null != extDir && !extDir.exists()) {
            extDir.mkdirs();
        }

        // Unlike player.prop, this file sits directly in EGLS and is not separated by package.
        String sysPropFilePath = extDir.getAbsolutePath() + File.separator + "egls.prop";

        sysPropFile = new File(sysPropFilePath);
        // A failed creation is only printed; the load below is then skipped and the map stays
        // empty.
        if (null != sysPropFile && !sysPropFile.exists()) {
            try {
                sysPropFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 读取系统文件信息
        if (sysPropFile.exists() && sysPropFile.isFile()) {
            FileUtil.loadPropFile(sysPropFile, getSysPropData());
        }

        // An empty map, such as from a newly created file, skips the log switch entirely.
        if (null != getSysPropData() && getSysPropData().size() > 0) {
            try {
                // Boolean.parseBoolean is true only for "true" in any letter case; a missing key
                // gives null, which parses as false.
                boolean useLogPrint = Boolean.parseBoolean(getSysPropData().get(AGSGlobal.SDK_PROP_NAME_LOG_PRINT));
                // Logging is only ever switched on here; a false value leaves the logger's current
                // setting unchanged.
                if (useLogPrint) {
                    AGSLogUtil.setEnable(useLogPrint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取包名
     *
     * @return String
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 获取可重用固定线程数的线程池
     *
     * @return ExecutorService
     */
    public ExecutorService getFixedExecutorService() {
        // The same pool object is returned on every call.
        return fixedExecutorService;
    }

    /**
     * 获取系统参数数据
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getSysPropData() {
        // Created on first access so callers never get null.
        if (null == sysPropData) {
            sysPropData = new HashMap<>();
        }
        return sysPropData;
    }

    /**
     * 获取游戏参数数据
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getGamePropData() {
        // Created on first access, so it is empty rather than null before initGameProp.
        if (null == gamePropData) {
            gamePropData = new HashMap<>();
        }
        return gamePropData;
    }

    /**
     * 获取系统参数文件
     *
     * @return File
     */
    public File getSysPropFile() {
        // Null until initSystemProp has run.
        return sysPropFile;
    }

    /**
     * 获取游戏参数文件
     *
     * @return File
     */
    public File getGamePropFile() {
        // Null until initGameProp has run.
        return gamePropFile;
    }

}
