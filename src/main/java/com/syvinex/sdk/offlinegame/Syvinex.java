package com.syvinex.sdk.offlinegame;

import android.content.Context;
import android.os.Handler;

import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.api.Payment;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelOne;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelThree;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelTwo;
import com.syvinex.sdk.offlinegame.b.HttpClient;
import com.syvinex.sdk.offlinegame.c.SdkUtil;

import org.apache.http.entity.ByteArrayEntity;

/**
 * sdk的总类. 提供初始化，支付，退出，onPause，onResume，onStop等方法
 */
public class Syvinex {
	// server url
	 public static final String URL_SERVER = "http://ogsdk.vendor.example/api";

	Context context;
	private Payment payment;

	// 消息类型
	public static final String MSG_TYPE_INIT = "init"; // 初始化
	public static final String MSG_TYPE_PAY = "pay"; // 支付
	public static final String MSG_TYPE_PAY_RESULT = "pay_result"; // 支付结果

    /**
     * 构造方法
     * @param context 上下文
     * @param gameId 游戏编号
     */
	public Syvinex(final Context context, int gameId) {
		this.context = context;
		// -1.对游戏编号等游戏配置信息进行缓存
		SdkConfig.init(context, gameId);

		// 0.读取游戏编号
		int gameId1 = SdkUtil.getGameId(context);
		SdkUtil.log(String.format("初始化, gameId: %s", gameId1));
		
		if (1 == SdkConfig.mainThreadFlag) {
			try {
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new MainThreadTask(this,context));
			} catch (Exception e) {

			}
		}

		// 未指定默认计费方式时使用配置的计费方式
		if (SdkConfig.payTypeDefault == 0) {
			switch (SdkConfig.payType) {
			case 1:
				payment = new PayChannelOne();
				break;
			case 2:
				payment = new PayChannelTwo();
				break;
			case 3:
				payment = new PayChannelThree();
				break;
			}
		} else {
			switch (SdkConfig.payTypeDefault) {
			case 1:
				payment = new PayChannelOne();
				break;
			case 2:
				payment = new PayChannelTwo();
				break;
			case 3:
				payment = new PayChannelThree();
				break;
			}
		}

		payment.init(context);
		inGame();

	}


	/**
	 * 生成进入游戏采集信息
	 */
	private void inGame() {
		String deviceId = SdkUtil.readDeviceId(context);
		String simInfo = SdkUtil.readSimInfo(context);
		String network = SdkUtil.readNetworkInfo(context);
		int gameId = SdkUtil.getGameId(context);
		String appInfo = SdkUtil.readAppInfo(context);
		String devInfo = SdkUtil.readChannelInfo(context);
		String sdkVersion = SdkUtil.readSdkVersion(context);

		byte[] dataByte = SdkUtil.buildEnterGameData(deviceId, simInfo,
				network, gameId, appInfo, devInfo, sdkVersion);

		if (dataByte == null || dataByte.length == 0) {
			SdkUtil.log("生成进入游戏采集信息出错.");
			return;
		}
		ByteArrayEntity reqEntity = null;

		try {
			reqEntity = new ByteArrayEntity(dataByte);
		} catch (Exception e) {
			SdkUtil.log(e.getMessage());
		}

		if (reqEntity != null) {
			HttpClient.post(URL_SERVER, reqEntity, new InitCallback(this));
		}
	}

	/**
	 * 退出接口
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            退出监听器
	 */
	public void exit(Context context, SyvinexListener listener) {
		SdkUtil.log("调用退出");
		payment.exit(context, new ExitCallback(this,listener));
	}


	/**
	 * 支付接口
	 * 
	 * @param context
	 *            上下文
	 * @param paySN
	 *            支付id
	 * @param description
	 *            支付描述
	 * @param listener
	 *            支付监听器
	 */
	public void pay(Context context, String paySN, String description,
			SyvinexListener listener) {
		SdkUtil.log("调用支付");
		if (listener == null) {
			return;
		}

		if (payment != null) {
			payment.pay(context, paySN, description, listener);
		} else {
			listener.onFailure(205, "没有合适的计费方式");
		}
	}

	/**
	 * onPause生命周期方法
	 */
	public void onPause() {
		SdkUtil.log("调用onPause");
		payment.onPause();
	}

	/**
	 * onResume生命周期方法
	 */
	public void onResume() {
		SdkUtil.log("调用onResume");
		payment.onResume();
	}
	
	/**
	 * onStop生命周期方法
	 */
	public void onStop() {
		SdkUtil.log("调用onStop");
		payment.onStop();
	}
}
