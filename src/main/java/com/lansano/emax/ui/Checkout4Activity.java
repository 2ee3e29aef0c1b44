/*
 * Runs the last checkout step: it fills an order summary from intent extras, then loads the
 * available payment methods and adds one tappable row per method. The currency prefix in the
 * summary comes from the stored country store code. Tapping a row sets payMethod and routes the
 * order. Cash on delivery opens CashonDeliveryActivity, and knpay codes call placeOrder directly.
 * Payit opens an inline mobile-number and OTP panel, while most other codes go through orderCOD,
 * which applies the method to the cart on the server and then calls placeOrder. The payit path
 * chains authorizePayit, linkPayit, orderCOD, placeOrder, capturePayment and sendOrderStatus,
 * passing payitReference, payitCustomerToken, payitNumber and availabeBalance between them through
 * fields. Every request goes through the application's shared Volley queue, and the single
 * ProgressDialog in pDialog is shown and hidden around them.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.payfort.IPaymentRequestCallBack;
import com.lansano.emax.payfort.PayFortData;
import com.lansano.emax.payfort.PayFortPayment;
import com.lansano.emax.ui.knPay.KnPayWebViewActivity;
import com.lansano.emax.ui.payfort.PayfortPaymentActivity;
import com.lansano.emax.ui.payit.TopupActivity;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Payment Selection Class
public class Checkout4Activity extends Activity implements View.OnClickListener, IPaymentRequestCallBack {
	/**
	 * rlPayMethod is the header whose click collapses or expands llPayment, the container that
	 * receives one inflated row per payment method in getPaymentMethod.
	 */
	private RelativeLayout rlDebitCard, rlCreditCard, rlNetBanking, rlCOD,
			rlPayMethod, rlOrderSummary;
	private RelativeLayout layout_VAT;
	private LinearLayout llPayment, llOrderSummary;
	/**
	 * addressID and shipMethod come from the intent and are sent unchanged by placeOrder.
	 * payMethod holds the code of the last tapped row and is read by orderCOD, placeOrder and
	 * getSignature, so a row must set it before any of them runs. pay holds that row's "pay"
	 * value.
	 */
	private String addressID, shipMethod, payMethod = "", pay = "";
	/**
	 * orderId and realId stay null until placeOrder's payfort branch fills them from the server
	 * reply. onRestart treats both being non-empty as the sign that the order was handed to the
	 * card screen. totalPrice keeps the string extra and is re-parsed wherever a number is needed.
	 */
	private String name, address, count, subTotal, discount, totalPrice, orderId = null, realId = null;
	/**
	 * listPayment is rebuilt by getPaymentMethod as one map per method, with the keys title, code,
	 * pay and image. listCart is only forwarded to later screens.
	 */
	private ArrayList<HashMap<String, String>> listPayment, listCart;
	/**
	 * isPaymentOpen starts true, so the first tap on rlPayMethod collapses llPayment.
	 */
	private boolean isPaymentOpen = true, isSummaryOpen = true;
	private TextView txtTotalAmt, txtTotalAmtValue, txtPaymentMethod,
			txtDebitCard, txtCreditCard, txtNetBanking, txtCOD,
			txtOrderSummary, txtSubTotal, txtSubTotalValue,
			txtDiscount, txtDiscountValue, txtCouponDiscount,
			txtCouponDiscountValue, txtCartTotal, txtCartTotalValue,
			txtDeliveryCharge, txtDeliveryChargeValue, txtTotal,
			txtTotalValue, txtAddressSummary, txtName, txtAddress,
			txtVAT, txtVATPrice;
	private ImageButton back, errow1, errow2, errow3, errow4, errow5,
			errow6, errow7;
	private ImageView imgc1;
	private ScrollView scroll;
	private ProgressDialog pDialog;
	/**
	 * A shipCharge of "0" is shown as the free label. countryCode is re-read from preferences
	 * before most uses because it picks both the currency text and the URL path segment.
	 */
	private String shipCharge, save, countryCode = "";
	private CheckBox chk;
	private TextView txtTnC;
	/**
	 * Shared by the payit response handlers. Each handler resets it to false on entry, so a value
	 * left by an earlier response is not reused.
	 */
	private boolean responseSuccess;
	/**
	 * Created in initilizePayFortSDK and handed to PayFortPayment in requestForPayfortPayment.
	 */
	public FortCallBackManager fortCallback = null;
	/**
	 * Dialling code digits without the plus, followed by the typed number. For example, "+974" and
	 * "12345678" give "97412345678". Sent as mobileNumber by authorizePayit and linkPayit.
	 */
	public String payitNumber="";
	public String numberWithoutCode="";
	public String payitEmail="";
	/**
	 * Set only when authorizePayit succeeds. The confirm button calls linkPayit only while this is
	 * non-empty, so an OTP typed before a successful send does nothing.
	 */
	public String payitReference="";
	/**
	 * Token from a successful linkPayit reply, sent later by capturePayment.
	 */
	public String payitCustomerToken="";
	/**
	 * Optional field of the linkPayit reply. If the field is missing, the previous value stays and
	 * is what TopupActivity receives.
	 */
	public String payitTopupUrl="";
	public String payitTransactionId="";
	/**
	 * availabeBalance comes from the linkPayit reply and is compared with totalOrderAmount.
	 * totalOrderAmount stays 0 when the totalPrice extra is missing or does not parse.
	 */
	public double availabeBalance=0;
	public double totalOrderAmount=0;
	/**
	 * Set true only in placeOrder's payit branch, so the progress dialog stays up while
	 * capturePayment and sendOrderStatus run.
	 */
	boolean isPayit=false;
	boolean isPayment=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so the back key cannot dismiss the dialog while a request is in flight.
		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		// Initialised before the getInstance calls below read the store and country codes.
		PreferencesServices.init(this);
		setContentView(R.layout.activity_checkout_four);

		// Every summary value arrives as a string extra from the previous checkout step. A missing
		// extra is null here.
		addressID = getIntent().getStringExtra("addressID");
		name = getIntent().getStringExtra("name");
		address = getIntent().getStringExtra("address");
		count = getIntent().getStringExtra("count");
		subTotal = getIntent().getStringExtra("subTotal");
		discount = getIntent().getStringExtra("discount");
		totalPrice = getIntent().getStringExtra("totalPrice");

		// Parses the total once for the payit balance check. For example, "149.50" gives 149.5.
		// Text that does not parse only logs the stack trace and leaves 0.
		if(totalPrice!=null && !totalPrice.isEmpty()) {
			try {
				totalOrderAmount = Double.parseDouble(totalPrice);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		save = getIntent().getStringExtra("save");
		shipCharge = getIntent().getStringExtra("shipCharge");
		shipMethod = getIntent().getStringExtra("shipMethod");
		// Unchecked cast of the serialized cart list. It is only passed on, never read here.
		listCart = (ArrayList<HashMap<String, String>>) getIntent()
				.getSerializableExtra("listCart");

		back = (ImageButton) findViewById(R.id.back);
		errow1 = (ImageButton) findViewById(R.id.errow1);
		errow2 = (ImageButton) findViewById(R.id.errow2);
		errow3 = (ImageButton) findViewById(R.id.errow3);
		errow4 = (ImageButton) findViewById(R.id.errow4);
		errow5 = (ImageButton) findViewById(R.id.errow5);
		errow6 = (ImageButton) findViewById(R.id.errow6);
		errow7 = (ImageButton) findViewById(R.id.errow7);

		imgc1 = (ImageView) findViewById(R.id.imgc1);
		llPayment = (LinearLayout) findViewById(R.id.llPayment);
		llOrderSummary = (LinearLayout) findViewById(R.id.llOrderSummary);
		rlPayMethod = (RelativeLayout) findViewById(R.id.rlPayMethod);
		rlDebitCard = (RelativeLayout) findViewById(R.id.rlDebitCard);
		rlCreditCard = (RelativeLayout) findViewById(R.id.rlCreditCard);
		rlNetBanking = (RelativeLayout) findViewById(R.id.rlNetBanking);
		rlCOD = (RelativeLayout) findViewById(R.id.rlCOD);
		rlOrderSummary = (RelativeLayout) findViewById(R.id.rlOrderSummary);

		txtTotalAmt = (TextView) findViewById(R.id.txtTotalAmt);
		txtTotalAmtValue = (TextView) findViewById(R.id.txtTotalAmtValue);
		txtPaymentMethod = (TextView) findViewById(R.id.txtPaymentMethod);
		txtDebitCard = (TextView) findViewById(R.id.txtDebitCard);
		txtCreditCard = (TextView) findViewById(R.id.txtCreditCard);
		txtNetBanking = (TextView) findViewById(R.id.txtNetBanking);
		txtCOD = (TextView) findViewById(R.id.txtCOD);
		txtOrderSummary = (TextView) findViewById(R.id.txtOrderSummary);

		layout_VAT = (RelativeLayout) findViewById(R.id.layout_VAT);
		txtSubTotal = (TextView) findViewById(R.id.txtSubTotal);
		txtSubTotalValue = (TextView) findViewById(R.id.txtSubTotalValue);
		txtDiscount = (TextView) findViewById(R.id.txtDiscount);
		txtDiscountValue = (TextView) findViewById(R.id.txtDiscountValue);
		txtCouponDiscount = (TextView) findViewById(R.id.txtCouponDiscount);
		txtCouponDiscountValue = (TextView) findViewById(R.id.txtCouponDiscountValue);
		txtCartTotal = (TextView) findViewById(R.id.txtCartTotal);
		txtCartTotalValue = (TextView) findViewById(R.id.txtCartTotalValue);
		txtDeliveryCharge = (TextView) findViewById(R.id.txtDeliveryCharge);
		txtDeliveryChargeValue = (TextView) findViewById(R.id.txtDeliveryChargeValue);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtTotalValue = (TextView) findViewById(R.id.txtTotalValue);

		txtAddressSummary = (TextView) findViewById(R.id.txtAddressSummary);
		txtName = (TextView) findViewById(R.id.txtName);
		txtAddress = (TextView) findViewById(R.id.txtAddress);

		txtTnC = (TextView) findViewById(R.id.txtTnC);
		txtVAT = (TextView) findViewById(R.id.txtVAT);
		txtVATPrice = (TextView) findViewById(R.id.txtVATPrice);

		chk = (CheckBox) findViewById(R.id.chk);
		scroll = (ScrollView) findViewById(R.id.scroll);

		// The fonts are static fields loaded by SplashActivity.
		txtTotalAmt.setTypeface(SplashActivity.fontSemiBold);
		txtTotalAmtValue.setTypeface(SplashActivity.fontSemiBold);
		txtPaymentMethod.setTypeface(SplashActivity.fontBold);
		txtDebitCard.setTypeface(SplashActivity.fontRegular);
		txtCreditCard.setTypeface(SplashActivity.fontRegular);
		txtNetBanking.setTypeface(SplashActivity.fontRegular);
		txtCOD.setTypeface(SplashActivity.fontRegular);
		txtOrderSummary.setTypeface(SplashActivity.fontBold);
		txtSubTotal.setTypeface(SplashActivity.fontRegular);
		txtSubTotalValue.setTypeface(SplashActivity.fontBold);
		txtDiscount.setTypeface(SplashActivity.fontRegular);
		txtDiscountValue.setTypeface(SplashActivity.fontBold);
		txtCouponDiscount.setTypeface(SplashActivity.fontRegular);
		txtCouponDiscountValue.setTypeface(SplashActivity.fontBold);
		txtCartTotal.setTypeface(SplashActivity.fontRegular);
		txtCartTotalValue.setTypeface(SplashActivity.fontBold);
		txtDeliveryCharge.setTypeface(SplashActivity.fontRegular);
		txtDeliveryChargeValue.setTypeface(SplashActivity.fontBold);
		txtTotal.setTypeface(SplashActivity.fontRegular);
		txtTotalValue.setTypeface(SplashActivity.fontBold);

		txtAddressSummary.setTypeface(SplashActivity.fontBold);
		txtName.setTypeface(SplashActivity.fontBold);
		txtAddress.setTypeface(SplashActivity.fontRegular);

		txtTnC.setTypeface(SplashActivity.fontRegular);
		txtVAT.setTypeface(SplashActivity.fontRegular);
		txtVATPrice.setTypeface(SplashActivity.fontBold);
		txtVAT.setText(getIntent().getStringExtra("VAT"));


		// Three store-code pairs each pick a currency prefix. Any other code skips all three
		// branches, so the summary views keep their layout text.
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		// In this branch the subtotal and delivery charge are shown without a prefix, and the VAT
		// row stays visible.
		if (countryCode.equals("s001") || countryCode.equals("s002")) {
			txtVATPrice.setText("AED " + getIntent().getStringExtra("VATValue"));
			txtTotalAmt.setText(getString(R.string.total_amt)+count+" "+getString(R.string.items)+" :");
			txtSubTotalValue.setText(subTotal);
			txtDiscountValue.setText("AED "+save);
			txtCouponDiscountValue.setText("AED "+discount);

			txtCartTotalValue.setText("AED "+totalPrice);
			// Compared as text, so only exactly "0" shows the free label. "0.00" would be shown as
			// it stands.
			if (shipCharge.equalsIgnoreCase("0")) {
				txtDeliveryChargeValue.setText(R.string.free);
			} else {
				txtDeliveryChargeValue.setText(shipCharge);
			}
			// String.valueOf on a String gives back the same text, so totalPrice keeps the value
			// from the intent.
			totalPrice = String.valueOf(totalPrice);
			txtTotalValue.setText("AED "+totalPrice);
			txtTotalAmtValue.setText("AED "+totalPrice);
		} else if (countryCode.equals("s005") || countryCode.equals("s006")) {
			txtSubTotal.setText(getString(R.string.price_));
			txtVATPrice.setText("QAR " + getIntent().getStringExtra("VATValue"));
			txtTotalAmt.setText(getString(R.string.total_amt)+count+" "+getString(R.string.items)+" :");

			txtSubTotalValue.setText(subTotal);
			txtDiscountValue.setText("QAR " + save);
			txtTotal.setText(getString(R.string.amount_payable3_));
			// The VAT row is hidden when the coupon discount text is exactly "0". "0.00" keeps it
			// visible.
			if (discount.equals("0")) {
				layout_VAT.setVisibility(View.GONE);
			}
			txtCouponDiscountValue.setText("QAR " + discount);

			txtCartTotalValue.setText("QAR " + totalPrice);
			if (shipCharge.equalsIgnoreCase("0")) {
				txtDeliveryChargeValue.setText(R.string.free);
			} else {
				txtDeliveryChargeValue.setText(shipCharge);
			}
			totalPrice = String.valueOf(totalPrice);
			txtTotalValue.setText("QAR " + totalPrice);
			txtTotalAmtValue.setText("QAR " + totalPrice);
		} else if (countryCode.equals("s003") || countryCode.equals("s004")) {
			txtSubTotal.setText(getString(R.string.price_));
			txtVATPrice.setText("OMR " + getIntent().getStringExtra("VATValue"));
			txtTotalAmt.setText(getString(R.string.total_amt)+count+" "+getString(R.string.items)+" :");

			txtSubTotalValue.setText(subTotal);
			txtDiscountValue.setText("OMR " + save);
			txtTotal.setText(getString(R.string.amount_payable3_));
			if (discount.equals("0")) {
				layout_VAT.setVisibility(View.GONE);
			}
			txtCouponDiscountValue.setText("OMR " + discount);

			txtCartTotalValue.setText("OMR " + totalPrice);
			if (shipCharge.equalsIgnoreCase("0")) {
				txtDeliveryChargeValue.setText(R.string.free);
			} else {
				txtDeliveryChargeValue.setText(shipCharge);
			}
			totalPrice = String.valueOf(totalPrice);
			txtTotalValue.setText("OMR " + totalPrice);
			txtTotalAmtValue.setText("OMR " + totalPrice);
		}


		txtName.setText(name);
		txtAddress.setText(address);

		// Store code 2 rotates the back button and the arrow buttons 180 degrees and swaps the
		// step image. errow1 is handled in onClick instead, because its drawable changes on every
		// toggle.
		if (PreferencesServices.getInstance().getStoreCode() == 2) {
			back.setRotation(180);
			errow2.setRotation(180);
			errow3.setRotation(180);
			errow4.setRotation(180);
			errow5.setRotation(180);
			errow6.setRotation(180);
			errow7.setRotation(180);
			imgc1.setImageResource(R.drawable.newcheckoutfourar);
		}

		// Only these three views use this class's onClick. Payment rows get their own listeners in
		// getPaymentMethod.
		back.setOnClickListener(this);
		rlPayMethod.setOnClickListener(this);
		txtTnC.setOnClickListener(this);

		initilizePayFortSDK();
		// The request is asynchronous: payment rows appear only after the reply, and a failed
		// reply closes the screen.
		getPaymentMethod();
	}

	

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Ids without a case are ignored.
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.txtTnC:
				// Opens the terms screen, passing pageId "103".
				startActivity(new Intent(getApplicationContext(),
						ConditionOfUseActivity.class).putExtra("pageId", "103"));
				break;
			case R.id.rlPayMethod:
				// Collapsing swaps errow1 to the right-pointing image and, for store code 2,
				// rotates it. Expanding resets the rotation to 0 before setting the down image, so
				// a rotation from an earlier collapse does not stay on the down arrow.
				if (isPaymentOpen) {
					errow1.setImageResource(R.drawable.right);
					if (PreferencesServices.getInstance().getStoreCode() == 2)
						errow1.setRotation(180);
					llPayment.setVisibility(View.GONE);
					isPaymentOpen = false;
				} else {
					errow1.setRotation(0);
					errow1.setImageResource(R.drawable.down);
					llPayment.setVisibility(View.VISIBLE);
					isPaymentOpen = true;
				}
				break;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Both ids are set only in placeOrder just before PayfortPaymentActivity starts. When the
		// user comes back to this screen after that, it starts HomeActivity in a new task with the
		// old task cleared, then finishes itself.
		if(realId!=null && !realId.isEmpty() && orderId!=null && !orderId.isEmpty()){
			startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
	}

	/**
	 * Posts the cart id as customerid and the country store code as lang, then parses the "pay"
	 * array into listPayment and inflates a row for each entry. If the reply is not successful or
	 * any entry fails to parse, the screen finishes.
	 */
	private void getPaymentMethod() {
		showpDialog();
		String url = "https://www.shop.example/api1/avaialblePayment.php?";
		Log.e("URL", url);
		listPayment = new ArrayList<>();
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Log.e("Response", response);
						// Set to "1" only after the whole array has parsed. For example, a missing
						// image key on the third entry throws, so success stays "0" and the screen
						// finishes, even though two maps were already added.
						String success = "0";
						try {
							JSONObject jObj = new JSONObject(response);
							if (jObj.getString("success").equals("true")) {

								// getString returns the JSON text of the "pay" value, which is
								// then parsed as an array.
								JSONArray jArray = new JSONArray(jObj
										.getString("pay"));

								for (int i = 0; i < jArray.length(); i++) {

									JSONObject c = jArray.getJSONObject(i);

									HashMap<String, String> map = new HashMap<String, String>();
									map.put("title", c.getString("title"));
									map.put("code", c.getString("code"));
									map.put("pay", c.getString("pay"));
									map.put("image", c.getString("image"));


									listPayment.add(map);
								}
								success = "1";
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						if (success.equalsIgnoreCase("1")) {
							// Rows are added in the order the server listed the methods.
							for (int i = 0; i < listPayment.size(); i++) {
								LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
								View row = mInflater.inflate(
										R.layout.row_paymemt, null);
								final ImageView errow = (ImageView) row
										.findViewById(R.id.errow);
								ImageView img = (ImageView) row
										.findViewById(R.id.img);
								final TextView txtCat = (TextView) row
										.findViewById(R.id.txtCat);
								TextView txtSubCat = (TextView) row
										.findViewById(R.id.txtSubCat);

								// Every row layout contains the payit panel, but its listeners are
								// attached only for the row whose code is "payit".
								RelativeLayout lyt_payit_otp = (RelativeLayout) row.findViewById(R.id.lyt_payit);
								RelativeLayout lyt_payit_input = (RelativeLayout) row.findViewById(R.id.txtinputlyt);
								RelativeLayout lyt_mobile_number = (RelativeLayout) row.findViewById(R.id.lyt_mobile_number);
								TextView txt_confirm = (TextView) row.findViewById(R.id.txt_confirm);
								TextView txt_send = (TextView) row.findViewById(R.id.txt_send);
								TextView txt_mobile = (TextView) row.findViewById(R.id.txt_mobile);
								TextView txt_edit_mobile = (TextView) row.findViewById(R.id.txt_edit_mobile);
								TextView error_message = (TextView) row.findViewById(R.id.txt_error);
								TextView txtAddMoneyPayit = (TextView) row.findViewById(R.id.txt_recharge);
								EditText edtCountryCode = (EditText) row.findViewById(R.id.edtCountryCode) ;
								EditText edtMobileNumber = (EditText) row.findViewById(R.id.edtMobile) ;
								EditText edtPayitOtp = (EditText) row.findViewById(R.id.etxt_otp) ;
								
								// The arrow is hidden on every row, though it is still rotated for
								// store code 2.
								errow.setVisibility(View.GONE);
								
								if (PreferencesServices.getInstance()
										.getStoreCode() == 2)
									errow.setRotation(180);

								txtCat.setTypeface(SplashActivity.fontRegular);
								txtSubCat
										.setTypeface(SplashActivity.fontRegular);

								txtCat.setText(listPayment.get(i).get("title"));
								// The method image is loaded from its URL, with the phone drawable
								// used both while loading and on error.
								Picasso.with(getApplicationContext())
										.load(listPayment.get(i).get("image"))
										.error(R.drawable.phone)
										.placeholder(R.drawable.phone).into(img);
								// Subtitles: cash on delivery shows the small-charge text with the
								// currency and its "pay" value, sadad shows the installment text,
								// and all others are blank.
								if (listPayment.get(i).get("code")
										.equalsIgnoreCase("cashondelivery")) {
									countryCode = PreferencesServices
											.getInstance().getCountryStoreCode();

									if (countryCode.equals("s001")
											|| countryCode.equals("s002")) {
										txtSubCat
												.setText(getString(R.string.small_charge)
														+ " AED "
														+ listPayment.get(i).get(
														"pay")
														+ " "
														+ getString(R.string.applies));
									} else if (countryCode.equals("s005")
											|| countryCode.equals("s006")) {
										txtSubCat
												.setText(getString(R.string.small_charge)
														+ " QAR "
														+ listPayment.get(i).get(
														"pay")
														+ " "
														+ getString(R.string.applies));
									} else if (countryCode.equals("s003")
											|| countryCode.equals("s004")) {
										txtSubCat
												.setText(getString(R.string.small_charge)
														+ " OMR "
														+ listPayment.get(i).get(
														"pay")
														+ " "
														+ getString(R.string.applies));
									}
								} else if (listPayment.get(i).get("code")
										.equalsIgnoreCase("payfort_fort_sadad")) {
									txtSubCat
											.setText(getString(R.string.easy_install));
								} else {
									txtSubCat.setText("");
								}

								// Copied into a final local so the click listener can index
								// listPayment. The loop counter itself changes.
								final int finalI = i;

								llPayment.addView(row);
								row.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// A payit tap toggles this row's panel and fills the
										// dialling code from the selected country index: 0 gives
										// +971, 1 gives +974, and any other value gives +968.
										// Nothing is sent until the user presses send.
										if (listPayment.get(finalI).get(
												"code").equalsIgnoreCase("payit")) {
											payMethod = listPayment.get(finalI).get(
													"code");
											lyt_payit_otp.setVisibility(lyt_payit_otp.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
											if (PreferencesServices.getInstance().getSelectedCountry() == 0){
												edtCountryCode.setText("+971");
											}
											else if(PreferencesServices.getInstance().getSelectedCountry() == 1){
												edtCountryCode.setText("+974");
											}
											else{
												edtCountryCode.setText("+968");
											}

										}else if(listPayment.get(finalI).get(
												"code").equalsIgnoreCase("knpay") || listPayment.get(finalI).get(
												"code").equalsIgnoreCase("knpaycc")){
											payMethod = listPayment.get(finalI).get(
													"code");
											placeOrder();
										}
										else{
											lyt_payit_otp.setVisibility(View.GONE);
											payMethod = listPayment.get(finalI).get(
													"code");
											// pay is read by CashonDeliveryActivity through the
											// extra below and by getSignature's sadad surcharge.
											pay = listPayment.get(finalI).get("pay");
											if (payMethod
													.equalsIgnoreCase("cashondelivery")) {

												// Hands every order value to CashonDeliveryActivity.
												// This screen stays in the back stack.
												startActivity(new Intent(
														getApplicationContext(),
														CashonDeliveryActivity.class)
														.putExtra("addressid",
																addressID)
														.putExtra("shipmethod",
																shipMethod)
														.putExtra("paymethod",
																payMethod)
														.putExtra("pay", pay)
														.putExtra("subTotal",
																subTotal)
														.putExtra("shipCharge",
																shipCharge)
														.putExtra("totalPrice",
																totalPrice)
														.putExtra("listCart",
																listCart));
											} else if (payMethod
													.equalsIgnoreCase("payfort_fort_sadad")) {
												// Sadad needs a total of at least 1000. For example,
												// "999.99" shows the minimum-amount dialog, while
												// "1000" goes on to orderCOD.
												if (Double
														.parseDouble(totalPrice) < 1000) {
													smart_pay_msg();
												} else {
													orderCOD();
												}
											} else if (payMethod
													.equalsIgnoreCase("checkmo")) {
												// checkmo and every unlisted code take the same
												// orderCOD path, and orderCOD calls placeOrder once
												// the server accepts the method.
												orderCOD();
											} else {
												orderCOD();
											}
										}
									}

								});

								if (listPayment.get(i).get(
										"code").equalsIgnoreCase("payit")) {
									txt_send.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											numberWithoutCode = edtMobileNumber.getText().toString();
											// The plus is stripped from the dialling code. For
											// example, "+971" and "12345678" give "97112345678".
											payitNumber = edtCountryCode.getText().toString().replace("+","")+numberWithoutCode;
											// The length check counts the dialling code digits
											// too. "971" plus "123" is 6 characters and passes,
											// but "971" plus "12" is 5 and is rejected.
											if(payitNumber.length()>5){
												final String mobileNumber = getString(R.string.txt_mobile_number)+" "+payitNumber;
												payitEmail = "testmail@wallet.example";
												// On success, the number entry is swapped for a
												// read-only number line with an edit link, and the
												// OTP field and confirm button appear. On failure,
												// authorizePayit has already shown the server
												// message, so nothing changes here.
												authorizePayit(new PayitAuthCallBack() {
													@Override
													public void onAuthSuccess() {
														lyt_mobile_number.setVisibility(View.GONE);
														txt_mobile.setText(mobileNumber);
														txt_mobile.setVisibility(View.VISIBLE);
														txt_edit_mobile.setVisibility(View.VISIBLE);
														txt_send.setVisibility(View.GONE);
														lyt_payit_input.setVisibility(View.VISIBLE);
														txt_confirm.setVisibility(View.VISIBLE);
													}

													@Override
													public void onAuthFail() {

													}
												});
											}
											else{
												//please enter valid number
												Toast.makeText(Checkout4Activity.this,getString(R.string.txt_not_valid_number),Toast.LENGTH_SHORT).show();
											}

										}
									});
									// Returns the panel to number entry. payitReference is kept
									// until the next successful send replaces it.
									txt_edit_mobile.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											lyt_mobile_number.setVisibility(View.VISIBLE);
											txt_mobile.setVisibility(View.GONE);
											txt_edit_mobile.setVisibility(View.GONE);
											txt_send.setVisibility(View.VISIBLE);
											lyt_payit_input.setVisibility(View.GONE);
											txt_confirm.setVisibility(View.GONE);

										}
									});
									txt_confirm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String otp = edtPayitOtp.getText().toString();
											// Only exactly six characters proceed. Fewer shows the
											// invalid-OTP toast, and more than six does nothing.
											if(otp.length() == 6){
												if(!payitReference.isEmpty()){
													linkPayit(new PayitWalletCallBack() {
														@Override
														public void onBalanceInsufficient(double availableBalance) {
															error_message.setVisibility(View.VISIBLE);
															txtAddMoneyPayit.setVisibility(View.VISIBLE);
															String balance = getString(R.string.txt_insufficient_balance) + availabeBalance + getString(R.string.txt_use_another_payment);
															error_message.setText(balance);
														}

														@Override
														public void onBalanceAvailable() {
															// Resets the panel to its first state and clears the
															// OTP, then continues with orderCOD, placeOrder and,
															// for payit, capturePayment.
															error_message.setVisibility(View.GONE);
															txtAddMoneyPayit.setVisibility(View.GONE);
															lyt_mobile_number.setVisibility(View.VISIBLE);
															txt_mobile.setVisibility(View.GONE);
															txt_edit_mobile.setVisibility(View.GONE);
															txt_send.setVisibility(View.VISIBLE);
															lyt_payit_input.setVisibility(View.GONE);
															txt_confirm.setVisibility(View.GONE);
															lyt_payit_otp.setVisibility(View.GONE);
															edtPayitOtp.setText("");
															orderCOD();
														}
													},otp);
												}
											}
											else if(otp.length() < 6){
												//please enter valid otp
												Toast.makeText(Checkout4Activity.this,getString(R.string.txt_not_valid_otp),Toast.LENGTH_SHORT).show();
											}

										}
									});
									// Resets the panel and opens TopupActivity with request code
									// 999 and the top-up URL. onActivityResult resumes the order
									// when the top-up reports "true".
									txtAddMoneyPayit.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											error_message.setVisibility(View.GONE);
											txtAddMoneyPayit.setVisibility(View.GONE);
											lyt_mobile_number.setVisibility(View.VISIBLE);
											txt_mobile.setVisibility(View.GONE);
											txt_edit_mobile.setVisibility(View.GONE);
											txt_send.setVisibility(View.VISIBLE);
											lyt_payit_input.setVisibility(View.GONE);
											txt_confirm.setVisibility(View.GONE);
											lyt_payit_otp.setVisibility(View.GONE);
											edtPayitOtp.setText("");
											Intent intent = new Intent(getApplicationContext(), TopupActivity.class);
											intent.putExtra("pay_url", payitTopupUrl);
											startActivityForResult(intent, 999);
										}
									});
								}


							}

						} else {
							// Finishes the screen when the payment list could not be loaded.
							finish();
						}
						hidepDialog();

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Maps the Volley error subclass to a message for the toast. The screen stays open
				// with no rows.
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The cart id is sent under the key customerid here, while placeOrder sends the
				// user id under that key.
				params.put("customerid", PreferencesServices.getInstance().getCartId());
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
				Log.e("Params", params.toString());
				return params;
			}

		};

		// Each attempt waits 30000 ms, with DefaultRetryPolicy's default retry count and backoff
		// multiplier.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		// One request queue owned by EmaxApplication is shared by every call in this screen.
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Posts type is-payit-user with payitNumber to the country-specific endpoint. A "true" success
	 * stores the reply's reference and calls onAuthSuccess. Any other reply toasts the reply's
	 * message and calls onAuthFail. A network error calls neither callback.
	 */
	public void authorizePayit(final PayitAuthCallBack payitAuthCallBack){
		showpDialog();
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		String url = "https://www.shop.example/" + countryCode + "/payit/payit/callapi";
		Log.e("URL",url);

		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						responseSuccess = false;
						Log.e("Response", response);
						String message = "";
						try {
							JSONObject jObj = new JSONObject(response);
							// message is read before the success check. A reply without that key
							// throws, counts as failure, and shows an empty toast.
							message = jObj.getString("message");
							if (jObj.getString("success").equals("true")) {
								responseSuccess = true;
								payitReference = jObj.getString("reference");
								Log.d("REFRENCE",""+payitReference);
							} else {
								responseSuccess = false;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							responseSuccess = false;
						}
						hidepDialog();
						if (!responseSuccess) {
							Toast.makeText(getApplicationContext(), message,
									Toast.LENGTH_SHORT).show();
							payitAuthCallBack.onAuthFail();

						} else {
							payitAuthCallBack.onAuthSuccess();

						}

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Neither callback runs on a network error, so the panel stays in number entry.
				// The second hidepDialog below does nothing, because it first checks isShowing.
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				hidepDialog();
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("type", "is-payit-user");
				params.put("mobileNumber", payitNumber);
				Log.e("Params", params.toString());
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Posts type link-wallet with the OTP, payitReference, payitNumber and the order total. On
	 * success it stores the token, balance and top-up URL, then calls back with either
	 * onBalanceInsufficient or onBalanceAvailable.
	 */
	public void linkPayit(final PayitWalletCallBack payitWalletCallBack,String otp){
		showpDialog();
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		String url = "https://www.shop.example/" + countryCode + "/payit/payit/callapi";
		Log.e("URL",url);
		// totalPrice is copied into a final local when the request is built, for use in getParams.
		final String paytTotal = totalPrice;
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						responseSuccess = false;
						String message = "";
						try {
							JSONObject jObj = new JSONObject(response);
							if (jObj.getString("success").equals("true")) {
								responseSuccess = true;
								payitCustomerToken = jObj.getString("customerToken");
								// availableBalance is required, and a missing key sends the reply
								// to the failure toast. topupUrl is optional.
								availabeBalance = jObj.getDouble("availableBalance");
								try{
									payitTopupUrl = jObj.getString("topupUrl");
								}
								catch (JSONException e){
									e.printStackTrace();
								}

								// A total of 250.0 against a balance of 200.0 takes the
								// insufficient branch, while equal amounts count as available. On
								// the available path the dialog stays shown: orderCOD's
								// showpDialog does nothing while it is up, and orderCOD's reply
								// hides it.
								if(totalOrderAmount > availabeBalance){
									hidepDialog();
									payitWalletCallBack.onBalanceInsufficient(availabeBalance);
								}
								else{
									payitWalletCallBack.onBalanceAvailable();
								}

							}
							else {
								responseSuccess = false;
								message = jObj.getString("message");
							}
						}
						catch (JSONException e1) {
							e1.printStackTrace();
							responseSuccess = false;
							message = e1.toString();
						}
						// Failure shows either the server message or the JSONException text.
						if (!responseSuccess) {
							hidepDialog();
							Toast.makeText(getApplicationContext(), message,
									Toast.LENGTH_SHORT).show();
						}

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "link-wallet");
				params.put("otp", otp);
				params.put("reference", payitReference);
				params.put("mobileNumber", payitNumber);
				params.put("orderTotal", paytTotal);
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Called by placeOrder with the reply's "id" as orderId and its "order_id" as realID. It posts
	 * type customer/payment, category "5", payitCustomerToken, realID as merchantReference and the
	 * total. Any reply, including one that does not parse, reports "yes" or "no" for orderId
	 * through sendOrderStatus.
	 */
	public void capturePayment(final String orderId, final String realID){
		showpDialog();
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		String url = "https://www.shop.example/" + countryCode + "/payit/payit/callapi";
		Log.e("URL",url);
		final String paytTotal = totalPrice;
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The dialog from placeOrder stays shown here and is hidden by
						// sendOrderStatus's reply.
						responseSuccess = false;
						Log.e("Response", response);
						try {
							JSONObject jObj = new JSONObject(response);
							if (jObj.getString("success").equals("true")) {
								responseSuccess = true;
								sendOrderStatus("yes",orderId);
							}
							else {
								responseSuccess = false;
								sendOrderStatus("no",orderId);
							}
						}
						catch (JSONException e1) {
							e1.printStackTrace();
							responseSuccess = false;
							sendOrderStatus("no",orderId);
						}

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error only toasts. No order status is sent, and the screen stays open.
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("type", "customer/payment");
				params.put("categoryId","5");
				params.put("customerToken", payitCustomerToken);
				params.put("merchantReference", realID);
				params.put("totalAmount",paytTotal);
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Reports the payment status for an order id with platform Android. The reply body is only
	 * logged. The "status" argument alone decides whether ThankYouActivity gets the id or
	 * "Failed", and the screen then finishes.
	 */
	private void sendOrderStatus(final String status, final String id) {
		showpDialog();
		String url = "https://www.shop.example/api1/OrderSuccess.php?";
		Log.e("URL",url);
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.e("Pay Status: ", response);
						hidepDialog();

						if (status.equalsIgnoreCase("yes")) {
							startActivity(new Intent(getApplicationContext(),
									ThankYouActivity.class).putExtra("listCart",
									listCart).putExtra("orderId", id));
						} else {
							startActivity(new Intent(getApplicationContext(),
									ThankYouActivity.class).putExtra("listCart",
									listCart).putExtra("orderId", "Failed"));
						}

						finish();

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network error opens ThankYouActivity with "Failed" and closes this screen.
				hidepDialog();
				startActivity(new Intent(getApplicationContext(),
						ThankYouActivity.class).putExtra("orderId", "Failed"));
				finish();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
				params.put("orderid", id);
				params.put("paystatus", status);
				params.put("platform", "Android");

				Log.e("Params", params.toString());
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);

	}

	/**
	 * Shows the sadad minimum-amount message with the currency for the store code. For a code
	 * outside the three pairs, the dialog has no message, only the OK button.
	 */
	public void smart_pay_msg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		if (countryCode.equals("s001") || countryCode.equals("s002")) {
			builder.setMessage(getString(R.string.smart_pay_msg) + " AED");
		} else if (countryCode.equals("s005") || countryCode.equals("s006")) {
			builder.setMessage(getString(R.string.smart_pay_msg) + " QAR");
		} else if (countryCode.equals("s003") || countryCode.equals("s004")) {
			builder.setMessage(getString(R.string.smart_pay_msg) + " OMR");
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Builds form-encoded text, with each key and value URL-encoded as UTF-8 and pairs joined by
	 * "&". For example, a key "a" with value "x y" becomes "a=x+y". Pair order follows HashMap
	 * iteration, not insertion order.
	 */
	private static String getPostDataString(HashMap<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * payfort_fort_cc goes straight to PayfortPaymentActivity. Every other code posts the order to
	 * the server and branches on payMethod in the reply handler.
	 */
	private void placeOrder() {

		if (payMethod.equalsIgnoreCase("payfort_fort_cc")) {
			Intent intent = new Intent(this,PayfortPaymentActivity.class);
			intent.putExtra("total",totalPrice);
			intent.putExtra("listCart",listCart);
			intent.putExtra("customerid",PreferencesServices.getInstance().getUserid());
			intent.putExtra("cartid",PreferencesServices.getInstance().getCartId());
			intent.putExtra("addressid",addressID);
			intent.putExtra("shipmethod",shipMethod);
			intent.putExtra("paymethod",payMethod);
			intent.putExtra("lang",PreferencesServices.getInstance().getCountryStoreCode());
			startActivity(intent);
			return;
		}

		// Reset before each request so an earlier payit attempt cannot keep the dialog up for
		// another method.
		isPayit = false;
		showpDialog();
		String url = "https://www.shop.example/api1/placeOrder.php?";
		Log.e("URL", url);
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Log.e("Response", response);
						String message;
						try {
							JSONObject jObj = new JSONObject(response);
							if (jObj.getString("success").equals("true")) {

								// Cash on delivery and checkmo both reset the stored cart count to
								// "0" and open ThankYouActivity with the server's id. The message
								// is read after that activity starts.
								if (payMethod.equalsIgnoreCase("cashondelivery")) {
									PreferencesServices.getInstance().setCartcount("0");
									startActivity(new Intent(
											getApplicationContext(),
											ThankYouActivity.class).putExtra(
											"listCart", listCart).putExtra(
											"orderId", jObj.getString("id")));
									message=jObj.getString("message");

									Toast.makeText(getApplicationContext(),message,
											Toast.LENGTH_SHORT).show();

								} else if (payMethod.equalsIgnoreCase("checkmo")) {
									PreferencesServices.getInstance().setCartcount("0");
									startActivity(new Intent(
											getApplicationContext(),
											ThankYouActivity.class).putExtra(
											"listCart", listCart).putExtra(
											"orderId", jObj.getString("id")));
									message=jObj.getString("message");

									Toast.makeText(getApplicationContext(),message,
											Toast.LENGTH_SHORT).show();
								}
								else if (payMethod.equalsIgnoreCase("payit")) {
									// The dialog stays shown because capturePayment continues the
									// flow. Here "id" becomes capturePayment's orderId and
									// "order_id" its merchant reference.
									isPayit = true;
									capturePayment(jObj.getString("id"), jObj.getString("order_id"));

								}else if (payMethod.equalsIgnoreCase("knpay") || payMethod.equalsIgnoreCase("knpaycc")) {
									// KnPayWebViewActivity receives the reply's "id" as realID and
									// its "order_id" as orderID.
									Intent intent = new Intent(Checkout4Activity.this, KnPayWebViewActivity.class);
									intent.putExtra("realID", jObj.getString("id"));
									intent.putExtra("orderID", jObj.getString("order_id"));
									intent.putExtra("payment_method", payMethod);
									intent.putExtra("listCart", listCart);
									startActivity(intent);
								} else {
									// Any other method reads the first element of the payfort
									// array. Its id and realId are stored in fields so onRestart
									// can detect the hand-off, then passed to
									// PayfortPaymentActivity.
									JSONArray jArrayPay = new JSONArray(jObj
											.getString("payfort"));
									JSONObject jObjPay = jArrayPay
											.getJSONObject(0);

									PreferencesServices.instance()
											.getStoreCode();
									orderId = jObjPay.getString("id");
									realId = jObjPay.getString("realId");
									Intent intent = new Intent(Checkout4Activity.this, PayfortPaymentActivity.class);
									intent.putExtra("orderID", jObjPay.getString("id"));
									intent.putExtra("total",totalPrice);
									intent.putExtra("realId",jObjPay.getString("realId"));
									intent.putExtra("listCart", listCart);
									startActivity(intent);

								}

							} else {
								// A reply that is not successful opens ThankYouActivity with
								// "Failed" and toasts the server message.
								startActivity(new Intent(
										getApplicationContext(),
										ThankYouActivity.class).putExtra(
										"listCart", listCart).putExtra(
										"orderId", "Failed"));
								message=jObj.getString("message");

								Toast.makeText(getApplicationContext(),message,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e1) {
							// A reply that does not parse only toasts the exception text, and the
							// user stays on this screen.
							e1.printStackTrace();
							Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_SHORT).show();
						}
						// The payit branch leaves the dialog for sendOrderStatus to hide.
						if(!isPayit){
							hidepDialog();
						}


					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Here customerid is the user id, and the cart id travels separately as cartid.
				params.put("customerid", PreferencesServices.getInstance().getUserid());
				params.put("cartid", PreferencesServices.getInstance().getCartId());
				params.put("addressid", addressID);
				params.put("shipmethod", shipMethod);
				params.put("paymethod", payMethod);
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());

				Log.e("Params", params.toString());
				return params;
			}

		};

		// No retry: the server may have placed the order already, and a second POST would place another.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
		return;
	}

	/**
	 * Used for checkmo, sadad, payit and unlisted codes. It posts payment_method, area webapi and
	 * the cart id as quote_id to the country-specific endpoint. A reply whose "status" (not
	 * "success") is "true" calls placeOrder. Otherwise it toasts the server message.
	 */
	private void orderCOD() {
		showpDialog();
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		String url = "https://www.shop.example/" + countryCode+ "/cartrulewithtime/checkout/applyPaymentMethod?";
		Log.e("URL", url);
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The dialog is hidden before placeOrder, which shows it again for its own
						// request.
						hidepDialog();
						Log.e("Pay Status: ", response);
						try {
							JSONObject jObj = new JSONObject(response);
							if(jObj.getString("status").equals("true")){
								placeOrder();
							} else {
								Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_SHORT).show();
						}
					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error is only logged, so the user sees the dialog close with no
				// message.
				hidepDialog();
				Log.e("Emax","Error response installment");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("payment_method",payMethod);
				params.put("area", "webapi");
				params.put("quote_id",PreferencesServices.getInstance().getCartId());

				Log.e(" params", params.toString());
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
		return;
	}

	/**
	 * Works out the amount in minor units, asks the server for a signature over the same fields,
	 * and then opens WebViewActivity with the signed fields as form-encoded url_data.
	 */
	private void getSignature(final String merchandId,
							  final String accesCode, final String servicescommand,
							  final String id, final String realId, final String lang) {

		double total;
		if (payMethod.equalsIgnoreCase("payfort_fort_sadad")) {

			// For sadad, pay is treated as a percentage surcharge. A total of 1000 with pay "2"
			// gives a = 20 and a total of 1020.
			double b = Double.parseDouble(totalPrice);
			double a = (Double.parseDouble(pay) * b / 100);
			total = b + a;
		} else {
			total = Double.parseDouble(totalPrice);
		}

		// Multiplies by 100 and keeps the text before the decimal point. 1020 becomes 102000.0,
		// then "102000".
		double amt = total * 100;
		Log.e("Total", amt + "");

		String am = String.valueOf(amt);
		final String amount = am.substring(0, am.indexOf('.'));

		String url = "https://www.shop.example/api1/payfort1.php?";
		Log.e("URL", url);
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String postDataString = "";
						try {
							JSONObject jObj = new JSONObject(response);
							// An empty success value means no signature and only toasts. Any other
							// value is the signature itself.
							if (jObj.getString("success").equalsIgnoreCase("")) {
								Toast.makeText(getApplicationContext(),
										R.string.signatoure_not,
										Toast.LENGTH_SHORT).show();

							} else {

								// Repeats the fields sent to the signature request and adds the
								// returned signature.
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("command", servicescommand);
								params.put("access_code", accesCode);
								params.put("merchant_identifier", merchandId);
								params.put("merchant_reference", id);
								params.put("amount", amount);
								// The currency is fixed at AED whatever the store code.
								params.put("currency", "AED");
								params.put("language", lang);
								params.put("customer_email", PreferencesServices
										.getInstance().getEmailId());
								params.put("signature", jObj
										.getString("success"));
								if (payMethod
										.equalsIgnoreCase("payfort_fort_sadad")) {
									params.put("installments", "STANDALONE");
								}

								try {
									postDataString = getPostDataString(params);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									
								}
								Log.e("Web PArams", postDataString.toString());

								Intent intent = new Intent(Checkout4Activity.this,
										WebViewActivity.class);
								intent.putExtra("signature",
										jObj.getString("success"));
								intent.putExtra("payMethod", payMethod);
								intent.putExtra("orderID", id);
								intent.putExtra("total",totalPrice);
								intent.putExtra("realId",realId);
								intent.putExtra("listCart", listCart);
								intent.putExtra("url_data", postDataString);
								startActivity(intent);

							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_SHORT).show();
						}
						hidepDialog();

					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hidepDialog();
				String message = null;
				if (error instanceof NetworkError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ServerError) {
					message = "The server could not be found. Please try again after some time!!";
				} else if (error instanceof AuthFailureError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof ParseError) {
					message = "Parsing error! Please try again after some time!!";
				} else if (error instanceof NoConnectionError) {
					message = "Cannot connect to Internet...Please check your connection!";
				} else if (error instanceof TimeoutError) {
					message = "Connection TimeOut! Please check your internet connection.";
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("access_code", accesCode);
				params.put("amount", amount);
				params.put("command", servicescommand);
				params.put("currency", "AED");
				params.put("customer_email", PreferencesServices.getInstance()
						.getEmailId());
				params.put("language", lang);
				params.put("merchant_identifier", merchandId);
				params.put("merchant_reference", id);

				if (payMethod.equalsIgnoreCase("payfort_fort_sadad")) {
					params.put("installments", "STANDALONE");
				}
				Log.e("Params", params.toString());
				return params;
			}

		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * The guard stops nested requests from reshowing the dialog. The custom layout and transparent
	 * background are set after show(), when the dialog window has been created.
	 */
	private void showpDialog() {
		if (!pDialog.isShowing()) {
			pDialog.show();
			pDialog.setContentView(R.layout.progress_bar);
			pDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

		}

	}

	/**
	 * Dismisses only if showing, so the many hidepDialog calls along each request chain do nothing
	 * once the dialog is gone.
	 */
	private void hidepDialog() {
		if (pDialog.isShowing()) {

			pDialog.dismiss();
		}
	}



	/**
	 * The factory builds the callback manager that PayFortPayment receives.
	 */
	private void initilizePayFortSDK() {
		// Set Callback
		fortCallback = FortCallBackManager.Factory.create();
	}

	/**
	 * Writes the merchant settings into PayFortPayment's static fields, so they apply to later
	 * PayFortPayment use as well. The amount is the total cut to a whole number: "149.99" becomes
	 * "149". An empty total sends no request.
	 */
	private void requestForPayfortPayment(String merchantIdentifier,String acccessCode,String servicesComannd, String merchantReference, String sha_request_key ) {

		  Log.e("request payment", "called");
		// PREPARE REQUEST FOR PAYMENT ...
		PayFortData payFortData = new PayFortData();
		PayFortPayment.MERCHANT_IDENTIFIER = merchantIdentifier;
		PayFortPayment.SERVICE_COMMAND = servicesComannd;
		PayFortPayment.LANGUAGE_TYPE = "en";
		PayFortPayment.CURRENCY_TYPE = "AED";
		PayFortPayment.ACCESS_CODE = acccessCode;
		PayFortPayment.SIGNATURE = sha_request_key;
		if(!TextUtils.isEmpty(totalPrice)) {
			payFortData.amount = String.valueOf((int) Float.parseFloat(totalPrice));
			payFortData.command = servicesComannd;
			payFortData.currency = PayFortPayment.CURRENCY_TYPE;
			payFortData.customerEmail = PreferencesServices.getInstance().getEmailId();
			payFortData.language = PayFortPayment.LANGUAGE_TYPE;
			payFortData.merchantReference = merchantReference;


			// REQUEST FOR PAYMENT STARTS HERE ...
			PayFortPayment payFortPayment = new PayFortPayment(this, fortCallback, this);
			payFortPayment.requestForPayment(payFortData);
		}
	}

	/**
	 * Codes 333, 111 and 555 show the matching failure toasts. Any other code shows the success
	 * toast.
	 */
	@Override
	public void onPaymentRequestResponse(int responseType, PayFortData response) {

		if (responseType == 333) {
			Toast.makeText(this, "Payment cancelled", Toast.LENGTH_SHORT).show();
			Log.e("onPaymentResponse", "Payment cancelled");
		}
		else if (responseType == 111) {
			Toast.makeText(this, "Token not generated", Toast.LENGTH_SHORT).show();
			Log.e("onPaymentResponse", "Token not generated");
		}
		else if (responseType == 555) {
			Toast.makeText(this, "Payment failed", Toast.LENGTH_SHORT).show();
			Log.e("onPaymentResponse", "Payment failed");
		}else {
			Toast.makeText(this, "Payment successful", Toast.LENGTH_SHORT).show();
			Log.e("onPaymentResponse", "Payment successful");
		}
	}

	/**
	 * Only request code 999 from TopupActivity with RESULT_OK is handled. "true" resumes the order
	 * through orderCOD, "false" toasts, and a missing result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 999 && resultCode == RESULT_OK){
			String result = data.getStringExtra("result");
			if(result != null && result.equals("true")){
				orderCOD();
			}
			if(result != null && result.equals("false")){
				Toast.makeText(this,"Topup failed",Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Callbacks from authorizePayit. They run inside Volley's response listener, on the main
	 * thread.
	 */
	interface PayitAuthCallBack{
		void onAuthSuccess();

		void onAuthFail();
	}

	/**
	 * Callbacks from linkPayit. onBalanceInsufficient runs after the dialog is hidden, while
	 * onBalanceAvailable runs with it still shown.
	 */
	interface PayitWalletCallBack{
		void onBalanceAvailable();

		void onBalanceInsufficient(double availableBalance);
	}
}
