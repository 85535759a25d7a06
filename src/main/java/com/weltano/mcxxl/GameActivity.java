/*
 * Connects Unity purchase requests to Syvinex. PurchaseByAction stores the point and the target
 * object name, then calls pay on the UI thread. payListener sends OnBuySuccess or OnBuyFailed back
 * to that object and shows a Toast. Syvinex is created in onCreate with game id 1008, and
 * onDestroy calls exit.
 */
package com.weltano.mcxxl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.syvinex.sdk.offlinegame.Syvinex;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

@SuppressLint("NewApi")
public class GameActivity extends UnityPlayerActivity {

	private static Syvinex syvinex;
	private int gameId = 1008;
	/**
	 * objectName and currentPoint are static and hold one pending purchase; a later request
	 * overwrites them, so the result goes to the newest target.
	 */
	private static String objectName = "";
	private static String currentPoint = null;
	private SyvinexListener payListener = new SyvinexListener() {

		// 支付成功的接口
		@Override
		public void onSuccess(Bundle result) {
			UnityPlayer.UnitySendMessage(objectName, "OnBuySuccess",
					currentPoint);
			Toast.makeText(GameActivity.this.getActivity(), "支付成功",
					Toast.LENGTH_LONG).show();
		}

		// 支付失败的接口
		@Override
		public void onFailure(int errorCode, String errorMsg) {
			Log.e("Error", errorMsg);
			// Every error code takes the default branch: Unity is told the purchase failed and the
			// message is shown.
			switch (errorCode) {
			default: {
				UnityPlayer.UnitySendMessage(objectName, "OnBuyFailed",
						currentPoint);
				Toast.makeText(GameActivity.this.getActivity(), errorMsg,
						Toast.LENGTH_LONG).show();
			}
				break;
			}

		}
	};

	private GameActivity getActivity() {
		return GameActivity.this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		syvinex = new Syvinex(this, gameId);

	}

	/**
	 * 支付的方法
	 * 
	 * @param point
	 *            计费点
	 * @param gameObject
	 *            接收支付结果的Unity对象名
	 */
	public void PurchaseByAction(final String point, final String gameObject) {

		// 调用支付方法
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// These are set before pay so that the listener reads the values for this
				// purchase.
				currentPoint = point;
				objectName = gameObject;
				syvinex.pay(getActivity(), point, "游戏充值", payListener);

			}
		});

	}

	/**
	 * 退出
	 */
	@Override
	protected void onDestroy() {
		syvinex.exit(getActivity(), new SyvinexListener() {

			@Override
			public void onSuccess(Bundle result) {
				// The process ends only after a successful exit. On failure nothing is done and
				// super.onDestroy still runs.
				System.exit(0);
			}

			@Override
			public void onFailure(int code, String msg) {

			}
		});
		super.onDestroy();
	}

}
