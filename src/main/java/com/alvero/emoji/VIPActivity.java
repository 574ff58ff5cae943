/*
 * Runs the VIP purchase screen: the launching intent picks one of five modes, the spinner picks a
 * term, and a coin price is computed and shown, red when the stored CURRENTSCORE balance is too
 * low and blue otherwise. The price formula depends on the mode: fixed per-term prices, double
 * those, or an upgrade priced from the days left on the stored VIPEXPIRE. beginUpgrade repeats the
 * price check and then starts an Api request on a worker thread. buyVIPHandler receives the
 * outcome on the main thread and closes the screen on success.
 */
package com.alvero.emoji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.emoji.api.Api;
import com.alvero.emoji.util.SettingUtils;

import java.util.Date;

public class VIPActivity extends Activity {

	private Spinner spinner;
	private TextView txtPrice;
	private Button btnOk;
	/**
	 * Mode from the intent: 1 and 3 price a VIP term, 2 and 4 a doubled term, and 5 the upgrade
	 * from remaining VIP days.
	 */
	private int action;

	/**
	 * Bound to the looper of the thread that builds the activity, so Api's worker-thread messages
	 * are handled on the main thread. Code 1 closes the screen, 2 means the server refused, 3
	 * means a non-200 status and 4 means an exception; other codes are ignored.
	 */
	Handler buyVIPHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// 成功
				Toast.makeText(VIPActivity.this, "升级成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				// 服务器返回错误
				Toast.makeText(VIPActivity.this, "升级失败，服务器返回错误",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				// 服务器错误
				Toast.makeText(VIPActivity.this, "升级失败，网络错误",
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				// 出现异常
				Toast.makeText(VIPActivity.this, "升级失败，异常",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);

		// Defaults to mode 1 when the extra is absent.
		action = getIntent().getIntExtra("action", 1);

		spinner = (Spinner) findViewById(R.id.vip_spinner);
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		txtPrice = (TextView) findViewById(R.id.vip_price);
		btnOk = (Button) findViewById(R.id.vip_btnok);
		TextView title = (TextView) findViewById(R.id.vip_title);

		if (action == 1) {
			btnOk.setText("确认升级");
			title.setText("升级到VIP");
		} else if (action == 2) {
			btnOk.setText("确认升级");
			title.setText("升级到VVIP会员");
		} else if (action == 3) {
			btnOk.setText("确认续费");
			title.setText("VIP续费");
		} else if (action == 4) {
			btnOk.setText("确认续费");
			title.setText("VVIP续费");
		} else if (action == 5) {
			btnOk.setText("确认升级");
			title.setText("升级到VVIP会员");
			// An upgrade has no term choice, so the spinner is pinned to its first entry.
			spinner.setSelection(0);
			spinner.setEnabled(false);
		}

		changePrice();
	}

	/**
	 * Returns whole days until the VIPEXPIRE millisecond timestamp; integer division truncates
	 * toward zero, so 36 hours left gives 1.
	 */
	private int getDaysLeft() {
		long expire = SettingUtils.getLongSetting(this, "VIPEXPIRE");
		Date now = new Date();
		long nowDate = now.getTime();
		long dateLeft = (expire - nowDate) / (1000 * 60 * 60 * 24);
		return (int) dateLeft;
	}

	/**
	 * Spinner positions 0 to 3 map to 1, 3, 6 or 12 months, costing 200, 500, 900 or 1800 coins.
	 * For example, position 2 gives 6 months at 900, and the doubled tier then costs 1800.
	 */
	private int getPriceVIP() {
		int monthindex = spinner.getSelectedItemPosition() + 1;
		int month = 1;
		if (monthindex == 2) {
			month = 3;
		} else if (monthindex == 3) {
			month = 6;
		} else if (monthindex == 4) {
			month = 12;
		}

		int price = 200;
		if (month == 3) {
			price = 500;
		} else if (month == 6) {
			price = 900;
		} else if (month == 12) {
			price = 1800;
		}

		return price;
	}

	private int getPriceSVIP() {
		return getPriceVIP() * 2;
	}

	/**
	 * Pads the days left by 29 so that a partial month counts as whole, then takes greedy 182-,
	 * 91- and 30-day blocks at 900, 500 and 200. For example, 200 days becomes 229; one 182-day
	 * block leaves 47, and 47/30 adds one month, giving 1100. changeUpgradePrice repeats this
	 * arithmetic and must stay in step.
	 */
	private int getPriceUpgrade() {
		int daysLeft = getDaysLeft();
		daysLeft += 29;

		int halfyears = 0;
		int threemonth = 0;
		int onemonth = 0;
		if (daysLeft > 180 + 2) {
			halfyears = daysLeft / 182;
			daysLeft -= (halfyears * 182);
		}
		if (daysLeft > 90 + 1) {
			threemonth = daysLeft / 91;
			daysLeft -= (threemonth * 91);
		}

		onemonth = daysLeft / 30;

		// 计算一下价格
		int price = halfyears * 900 + threemonth * 500 + onemonth * 200;
		return price;
	}

	private void changeUpgradePrice() {
		int daysLeft = getDaysLeft();
		daysLeft += 29;

		int halfyears = 0;
		int threemonth = 0;
		int onemonth = 0;

		if (daysLeft > 180 + 2) {
			halfyears = daysLeft / 182;
			daysLeft -= (halfyears * 182);
		}
		if (daysLeft > 90 + 1) {
			threemonth = daysLeft / 91;
			daysLeft -= (threemonth * 91);
		}

		onemonth = daysLeft / 30;

		// 计算一下价格
		int price = halfyears * 900 + threemonth * 500 + onemonth * 200;

		// Months shown to the user come from the same blocks, so 229 padded days shows 7 months.
		int month = halfyears * 6 + threemonth * 3 + onemonth;

		txtPrice.setText(String.valueOf(month) + "个月，需要金币：" + price);

		int currentScore = SettingUtils.getIntSetting(this, "CURRENTSCORE");
		if (currentScore < price) {
			txtPrice.setTextColor(Color.RED);
		} else {
			txtPrice.setTextColor(Color.BLUE);
		}
	}

	/**
	 * Uses the same mode-to-formula mapping as beginUpgrade; mode 5 and any unlisted value take
	 * the upgrade path.
	 */
	private void changePrice() {
		if (action == 1 || action == 3) {
			int price = getPriceVIP();
			txtPrice.setText("需要金币：" + price);
			int currentScore = SettingUtils.getIntSetting(this, "CURRENTSCORE");
			if (currentScore < price) {
				txtPrice.setTextColor(Color.RED);
			} else {
				txtPrice.setTextColor(Color.BLUE);
			}
		} else if (action == 2 || action == 4) {
			int price = getPriceSVIP();
			txtPrice.setText("需要金币：" + price);
			int currentScore = SettingUtils.getIntSetting(this, "CURRENTSCORE");
			if (currentScore < price) {
				txtPrice.setTextColor(Color.RED);
			} else {
				txtPrice.setTextColor(Color.BLUE);
			}
		} else {
			changeUpgradePrice();
		}
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			changePrice();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Reads the balance again instead of relying on the label colour. A shortfall only shows a
	 * dialog, and its button just closes it.
	 */
	public void beginUpgrade(View v) {
		int price = 0;
		if (action == 1 || action == 3) {
			price = getPriceVIP();
		} else if (action == 2 || action == 4) {
			price = getPriceSVIP();
		} else {
			price = getPriceUpgrade();
		}

		int currentScore = SettingUtils.getIntSetting(this, "CURRENTSCORE");
		if (currentScore < price) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VIPActivity.this);
			builder.setTitle("金币不足");
			builder.setMessage("请先免费获取足够的金币。");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// Repeats getPriceVIP's position-to-months mapping so the server receives the term
			// that was priced.
			int monthindex = spinner.getSelectedItemPosition() + 1;
			int month = 1;
			if (monthindex == 2) {
				month = 3;
			} else if (monthindex == 3) {
				month = 6;
			} else if (monthindex == 4) {
				month = 12;
			}

			if (action == 1 || action == 3) {
				// 发起升级VIP
				Api api = new Api();
				api.buyVIP(buyVIPHandler, this, month);
			} else if (action == 2 || action == 4) {
				// 发起升级SVIP
				Api api = new Api();
				api.buySVIP(buyVIPHandler, this, month);
			} else if (action == 5) {
				// 发起升级SVIP
				Api api = new Api();
				// The upgrade request carries no term.
				api.upgradeSVIP(buyVIPHandler, this);
			} else {
				// 踢走
				finish();
			}
		}
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
