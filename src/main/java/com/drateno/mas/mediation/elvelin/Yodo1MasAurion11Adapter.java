package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import com.elvelin.sirius.api.Privacy;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.appopenad.Yodo1MasAppOpenAdapterBase;
import com.drateno.mas.banner.Yodo1MasBannerAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.nativeads.Yodo1MasNativeAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.rewardedinterstitial.Yodo1MasRewardedInterstitialAdapterBase;

import java.util.Collections;
import java.util.List;

/**
 * Elvelin SDK Adapter 入口。
 * <p>
 * 实现 {@link Yodo1MasAdapterBase}，
 * 将 Elvelin 的 init 绑定到 Drateno Mas 的 init 生命周期中，
 * 目前支持 Rewarded 与 Interstitial 广告，Banner、Native、AppOpen、RewardedInterstitial 暂未支持。
 * </p>
 */
public class Yodo1MasAurion11Adapter extends Yodo1MasAdapterBase {
    /**
     * 返回广告网络简码。
     *
     * @return 广告网络简码
     */
    @Override
    public String getAdvertCode() {
        return "ELVELIN";
    }

    /**
     * 返回广告网络名称。
     *
     * @return 广告网络名称
     */
    @Override
    public String networkName() {
        return "Elvelin";
    }

    /**
     * 返回 SDK 版本号。
     *
     * @return SDK 版本号
     */
    @Override
    public String getSDKVersion() {
        return "5.0.0-beta.3-SNAPSHOT";
    }

    /**
     * 返回中介插件版本号。
     *
     * @return 中介插件版本号
     */
    @Override
    public String getMediationVersion() {
        return "5.0.0-beta.3-SNAPSHOT";
    }

    /**
     * 初始化 Elvelin SDK。
     *
     * @param activity 初始化上下文
     * @param config   初始化配置
     * @param callback 初始化回调
     */
    @Override
    public void initSDK(Activity activity, Config config, InitCallback callback) {
        // The base init runs before the appId check. An empty appId reports `-600001` and stops
        // here.
        super.initSDK(activity, config, callback);
        if (TextUtils.isEmpty(config.appId)) {
            if (callback != null) {
                callback.onAdapterInitFailed(getAdvertCode(), new Yodo1MasError(-600001, "config.appId is null"));
            }
            return;
        }
        // The SDK is initialized only once. Later calls skip straight to the success callback.
        if (!isInitSDK()) {
            // Privacy flags are pushed before `init` so the SDK starts with the current consent
            // state.
            updatePrivacy();
            // 测试模式且为测试设备时开启测试广告
            if (Yodo1MasHelper.getInstance().isTestMode() && Yodo1MasHelper.getInstance().isTestDevice()) {
                A11.INSTANCE.setTestAds(true);
            }
            // 在初始化SDK前同步用户身份标识
            String userIdentifier = Yodo1MasHelper.getInstance().getUserIdentifier();
            // The user id is synced before `init`. An empty id is skipped, so no id is set in that
            // case.
            if (!TextUtils.isEmpty(userIdentifier)) {
                A11.INSTANCE.getPublisherProvidedSignals().setUserId(userIdentifier);
            }
            // 初始化SDK并传入服务地址
            A11.INSTANCE.init(activity.getApplication(), config.appId, getHostUrls());
            // The flag is set only after `init` returns, so an exception from `init` allows a
            // later retry.
            init = true;
        }
        // Success is reported on every call with a non-empty appId, including repeats after the
        // first init.
        if (callback != null) {
            callback.onAdapterInitSuccessful(getAdvertCode());
        }
    }

    /**
     * 同步隐私合规业务信息。
     * <p>
     * 设置 GDPR 用户同意、CCPA 限制处理和 COPPA 年龄限制标记。
     * </p>
     */
    @Override
    public void updatePrivacy() {
        super.updatePrivacy();
        Privacy privacy = A11.INSTANCE.getPrivacy();
        privacy.setDoNotSell(Yodo1MasHelper.getInstance().isCCPADoNotSell());
        privacy.setChildDirected(Yodo1MasHelper.getInstance().isCOPPAAgeRestricted());
        privacy.setUserConsent(Yodo1MasAurion11Privacy.buildGdprUserConsent(Yodo1MasHelper.getInstance().isGDPRUserConsent()));
    }

    /**
     * 同步用户身份标识。
     *
     * @param customUserId 自定义用户身份标识
     */
    @Override
    public void updateUserIdentifier(String customUserId) {
        super.updateUserIdentifier(customUserId);
        // An empty id is ignored, so the id previously set in the SDK stays in place.
        if (!TextUtils.isEmpty(customUserId)) {
            A11.INSTANCE.getPublisherProvidedSignals().setUserId(customUserId);
        }
    }

    /**
     * 返回激励广告适配器类。
     *
     * @return 激励广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasRewardAdapterBase> rewardAdapterClass() {
        return Yodo1MasAurion11RewardAdapter.class;
    }

    /**
     * 返回插屏广告适配器类。
     *
     * @return 插屏广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasInterstitialAdapterBase> interstitialAdapterClass() {
        return Yodo1MasAurion11InterstitialAdapter.class;
    }

    /**
     * 返回横幅广告适配器类。未对接横幅，返回 null。
     *
     * @return 横幅广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasBannerAdapterBase> bannerAdapterClass() {
        return null;
    }

    /**
     * 返回原生广告适配器类。未对接原生，返回 null。
     *
     * @return 原生广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasNativeAdapterBase> nativeAdapterClass() {
        return null;
    }

    /**
     * 返回开屏广告适配器类。未对接开屏，返回 null。
     *
     * @return 开屏广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasAppOpenAdapterBase> appOpenAdapterClass() {
        return null;
    }

    /**
     * 返回激励插屏广告适配器类。未对接激励插屏，返回 null。
     *
     * @return 激励插屏广告适配器类型
     */
    @Override
    public Class<? extends Yodo1MasRewardedInterstitialAdapterBase> rewardedInterstitialAdapterClass() {
        return null;
    }

    /**
     * 标记为 Max 模式。
     *
     * @return true
     */
    @Override
    public boolean isMax() {
        return true;
    }

    /**
     * 返回 Elvelin SDK 服务地址。
     *
     * @return Elvelin 服务地址列表
     */
    private List<String> getHostUrls() {
        return Collections.singletonList("https://config.drateno.sirius.elvelin.io");
    }
}
