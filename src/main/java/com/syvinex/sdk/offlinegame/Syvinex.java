/*
 * Chooses one payment channel when it is constructed, initialises it, and posts an enter-game
 * report of device, SIM, network and app details to URL_SERVER; the reply is handled by
 * InitResponseHandler, which is given this instance. After that, pay, exit and the lifecycle
 * methods are forwarded to the chosen channel. The constructor has to run first, because it loads
 * GameConfig and sets payment.
 */
package com.syvinex.sdk.offlinegame;

import android.content.Context;

import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.api.Payment;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelOne;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelThree;
import com.syvinex.sdk.offlinegame.api.pay.PayChannelTwo;
import com.syvinex.sdk.offlinegame.b.HttpClient;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

import org.apache.http.entity.ByteArrayEntity;

/**
 * sdk的总类. 提供初始化，支付，退出，onPause，onResume，onStop等方法
 */
public class Syvinex {
	// server url
	 public static final String URL_SERVER = "https://ogsdk.vendor.example/api";

	Context context;
	private Payment payment;
	SyvinexListener initListener;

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
		GameConfig.loadConfig(context, gameId);

		// 0.读取游戏编号
		SdkUtils.log(String.format("初始化, gameId: %s", SdkUtils.getGameId(context)));
		
		// 未指定默认计费方式时使用配置的计费方式
		if (GameConfig.feeType == 0) {
			// A feeType of 0 means no default fee type is set, so telecomType picks the channel.
			// For example, feeType 0 with telecomType 2 gives PayChannelTwo.
			switch (GameConfig.telecomType) {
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
			// A nonzero feeType overrides telecomType. For example, feeType 3 gives
			// PayChannelThree whatever telecomType holds.
			switch (GameConfig.feeType) {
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

		// payment stays null when the deciding value is outside 1 to 3, and then no channel is
		// initialised.
		if (payment != null) {
			payment.init(context);
		}
		// The report is sent only after the channel has been chosen and initialised.
		inGame();

	}


	/**
	 * 生成进入游戏采集信息
	 */
	private void inGame() {
		String deviceId = SdkUtils.readDeviceId(context);
		String simInfo = SdkUtils.readSimInfo(context);
		String network = SdkUtils.readNetworkInfo(context);
		int gameId = SdkUtils.getGameId(context);
		String appInfo = SdkUtils.readAppInfo(context);
		String devInfo = SdkUtils.readChannelInfo(context);
		String sdkVersion = SdkUtils.readSdkVersion(context);

		byte[] dataByte = SdkUtils.buildEnterGameData(deviceId, simInfo,
				network, gameId, appInfo, devInfo, sdkVersion);

		// Null or empty data stops here, so no request is posted.
		if (dataByte == null || dataByte.length == 0) {
			SdkUtils.log("生成进入游戏采集信息出错.");
			return;
		}
		ByteArrayEntity reqEntity = null;

		try {
			reqEntity = new ByteArrayEntity(dataByte);
		} catch (Exception e) {
			SdkUtils.log(e.getMessage());
		}

		// reqEntity is null only if the constructor threw, and in that case nothing is sent.
		if (reqEntity != null) {
			HttpClient.post(URL_SERVER, reqEntity, new InitResponseHandler(this));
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
		SdkUtils.log("调用退出");
		// With no channel, exit does nothing and the listener is never called back.
		if (payment != null) {
			payment.exit(context, new ExitCallback(this,listener));
		}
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
		SdkUtils.log("调用支付");
		// A null listener returns quietly, because there would be nowhere to send the payment
		// result.
		if (listener == null) {
			return;
		}

		if (payment != null) {
			payment.pay(context, paySN, description, listener);
		} else {
			// Error code 205 tells the caller that no channel was selected.
			listener.onFailure(205, "没有合适的计费方式");
		}
	}

	/**
	 * onPause生命周期方法
	 */
	public void onPause() {
		SdkUtils.log("调用onPause");
		payment.onPause();
	}

	/**
	 * onResume生命周期方法
	 */
	public void onResume() {
		SdkUtils.log("调用onResume");
		payment.onResume();
	}
	
	/**
	 * onStop生命周期方法
	 */
	public void onStop() {
		SdkUtils.log("调用onStop");
		payment.onStop();
	}
}
