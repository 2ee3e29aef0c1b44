/*
 * Shows the third checkout step: the buyer's chosen address, the cart items with their add-on
 * options, and a price panel. On create it posts to the cart endpoint, fills the list and the
 * price panel, then posts for the shipping methods available to the address. It builds one radio
 * button per method, and each selection posts the method to the server and redraws the prices from
 * the reply. The three requests run one after another through the application's Volley queue and
 * share one progress dialog. The footer sends the collected values on to Checkout4Activity.
 */
package com.lansano.emax.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and click handler for the back button, the gift-card link and the footer. Fields filled
 * by the network callbacks are read later by onClick and setShipping, so they are only meaningful
 * after the cart request has succeeded.
 */
public class Checkout3Activity extends Activity implements View.OnClickListener {
	private ImageButton back;
	private TextView txtProceed, txtName, txtAddress, txtGiftCard, text1, text2, txtApplyGiftCard, txtPriceDetail, txtCount, txtPrice, txtDelivery,
			txtDeliveryValue, txtPayable, txtPayableValue, txtShipMethod, txtAddressType;
	private CheckBox checkGift;
	private EditText edtGiftCode;
	private RadioGroup rdoGroup;
	private LinearLayout footer, llPrice, linearLayout;
	/**
	 * Grand total parsed as a number from the cart reply, before shipping is added for display.
	 */
	double payable;
	private String countryCode = "";
	/**
	 * Carrier code of the chosen shipping radio button; sent by setShipping and passed to the next
	 * screen as "shipMethod".
	 */
	String selectedValue = "";
	private ImageView imgc1;
	/**
	 * String copies of reply values, kept for the extras built in onClick; setShipping overwrites
	 * subTotal, totalPrice, VATValue and amount each time a method is applied.
	 */
	private String price, subTotal, count, save, discount, shipCharge, totalPrice, addressID, amount, VAT, VATValue;

	/**
	 * Row that the QAR and OMR branches hide when the coupon discount is exactly "0".
	 */
	private RelativeLayout layout_VAT;
	private TextView txtCouponDiscount,txtVAT,txtVATPrice,txtCouponDiscountValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so the user cannot dismiss it while a request is in flight; showpDialog
		// and hidepDialog are the only places that open and close it.
		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		// Must run before any PreferencesServices.getInstance() call below and in the request
		// callbacks.
		PreferencesServices.init(this);

		setContentView(R.layout.activity_checkout_three);
		// A vertical LinearLayoutManager gives the cart a plain scrolling list; the adapter is
		// attached only after the cart reply parses.
		recyclerView = findViewById(R.id.recyclerView);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);

		back = findViewById(R.id.back);
		imgc1 = findViewById(R.id.imgc1);
		footer = findViewById(R.id.footer);
		llPrice = findViewById(R.id.llPrice);
		txtProceed = findViewById(R.id.txtProceed);
		txtName = findViewById(R.id.txtName);
		txtAddress = findViewById(R.id.txtAddress);
		txtGiftCard = findViewById(R.id.txtGiftCard);
		text1 = findViewById(R.id.text1);
		text2 = findViewById(R.id.text2);
		txtApplyGiftCard = findViewById(R.id.txtApplyGiftCard);
		txtPriceDetail = findViewById(R.id.txtPriceDetail);
		txtCount = findViewById(R.id.txtCount);
		txtPrice = findViewById(R.id.txtPrice);
		txtDelivery = findViewById(R.id.txtDelivery);
		txtDeliveryValue = findViewById(R.id.txtDeliveryValue);
		txtPayable = findViewById(R.id.txtPayable);

		layout_VAT=findViewById(R.id.layout_VAT);
		txtPayableValue = findViewById(R.id.txtPayableValue);
		txtShipMethod = findViewById(R.id.txtShipMethod);
		txtAddressType = findViewById(R.id.txtAddressType);
		txtCouponDiscount = findViewById(R.id.txtCouponDiscount);
		txtCouponDiscountValue = findViewById(R.id.txtCouponDiscountValue);

		txtVAT = findViewById(R.id.txtVAT);
		txtVATPrice = findViewById(R.id.txtVATPrice);


		checkGift = findViewById(R.id.checkGift);
		edtGiftCode = findViewById(R.id.edtGiftCode);
		rdoGroup = findViewById(R.id.rdoGroup);
		linearLayout = findViewById(R.id.linearLayout);

		txtShipMethod.setTypeface(SplashActivity.fontBold);
		txtProceed.setTypeface(SplashActivity.fontRegular);
		txtName.setTypeface(SplashActivity.fontBold);
		txtAddress.setTypeface(SplashActivity.fontRegular);
		txtGiftCard.setTypeface(SplashActivity.fontBold);
		text1.setTypeface(SplashActivity.fontRegular);
		text2.setTypeface(SplashActivity.fontRegular);
		txtApplyGiftCard.setTypeface(SplashActivity.fontRegular);
		txtPriceDetail.setTypeface(SplashActivity.fontBold);
		txtCount.setTypeface(SplashActivity.fontRegular);
		txtPrice.setTypeface(SplashActivity.fontRegular);
		txtDelivery.setTypeface(SplashActivity.fontRegular);
		txtDeliveryValue.setTypeface(SplashActivity.fontRegular);
		txtPayable.setTypeface(SplashActivity.fontBold);
		txtPayableValue.setTypeface(SplashActivity.fontBold);
		txtAddressType.setTypeface(SplashActivity.fontBold);

		txtCouponDiscount.setTypeface(SplashActivity.fontRegular);
		txtCouponDiscountValue.setTypeface(SplashActivity.fontRegular);

		txtVAT.setTypeface(SplashActivity.fontRegular);
		txtVATPrice.setTypeface(SplashActivity.fontRegular);


		checkGift.setTypeface(SplashActivity.fontRegular);
		edtGiftCode.setTypeface(SplashActivity.fontRegular);

		// The price panel stays hidden until getCartData parses a successful reply, so a failed
		// load never shows stale or empty totals.
		llPrice.setVisibility(View.GONE);

		// Name, address, type and addressID come from the previous checkout step; addressID is
		// required by the shipping requests.
		txtName.setText(getIntent().getStringExtra("name"));
		// The address extra is treated as HTML, so markup such as line breaks renders instead of
		// showing as text.
		txtAddress.setText(Html.fromHtml(getIntent().getStringExtra("address")));
		txtAddressType.setText(getIntent().getStringExtra("type"));
		addressID = getIntent().getStringExtra("addressID");

		// Starts the request chain: cart, then shipping methods, then applying the first method.
		getCartData();

		// For store code 2 the back arrow is turned 180 degrees and the header image is swapped
		// for the alternate drawable.
		if (PreferencesServices.getInstance().getStoreCode() == 2) {
			back.setRotation(180);
			imgc1.setImageResource(R.drawable.newcheckoutthreear);
		}

		back.setOnClickListener(this);
		txtApplyGiftCard.setOnClickListener(this);
		footer.setOnClickListener(this);
	}

	/**
	 * listCart is rebuilt on each cart load and passed whole to the next screen; listShipping
	 * holds one map per shipping method, in reply order, and radio button indexes point into it.
	 */
	private ArrayList<HashMap<String, String>> listCart, listShipping;
	private RecyclerView recyclerView;
	private MyCartAdapter cartAdapter;
	private ProgressDialog pDialog;

	/**
	 * Posts customer id and store code to the cart endpoint. On success it fills listCart, stores
	 * cart id and count in preferences, and writes prices in the currency for the store code. It
	 * then chains to getAvaialbleShipping without closing the dialog, which stays up until the
	 * chain ends.
	 */
	private void getCartData() {
		showpDialog();

		String url = "https://www.shop.example/api1/gcshoppingcart.php?";
		Log.e("URL", url);

		// A fresh list on each call, so a reload never duplicates rows.
		listCart = new ArrayList<>();

		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onResponse(String response) {
				Log.e("Response", response);
				// Set to true only after every field has parsed; any JSONException leaves it
				// false, so the panel stays hidden and the dialog is closed.
				boolean check = false;

				try {
					JSONObject c = new JSONObject(response);
					// success is compared as the string "true"; any other value falls through with
					// check still false.
					String status = c.getString("success");

					if (status.equals("true")) {
						// The cart id saved here is read back by getAvaialbleShipping and
						// setShipping, so this must succeed before those requests are sent.
						PreferencesServices.getInstance().setCartid(c.getString("cartId"));

						// products arrives as a string holding a JSON array and is parsed a second
						// time; each item becomes a flat string map that the adapter reads by the
						// same keys.
						JSONArray data = new JSONArray(c.getString("products"));
						for (int i = 0; i < data.length(); i++) {
							JSONObject jsonObject = data.getJSONObject(i);

							HashMap<String, String> map = new HashMap<>();
							map.put("id", jsonObject.getString("id"));
							map.put("itemid", jsonObject.getString("itemid"));
							map.put("sku", jsonObject.getString("sku"));
							map.put("type", jsonObject.getString("type"));
							map.put("name", jsonObject.getString("name"));
							map.put("old-price", jsonObject.getString("old-price"));
							map.put("price", jsonObject.getString("price"));
							map.put("qty", jsonObject.getString("qty"));
							map.put("stock", jsonObject.getString("stock"));
							map.put("small_image", jsonObject.getString("small_image"));
							// Fixed to "1" for every item; this key is not read anywhere in this
							// class.
							map.put("isQtyMore", "1");
							map.put("extwar", jsonObject.getString("extwar"));
							map.put("selected", jsonObject.getString("selected"));
							map.put("swap", jsonObject.getString("swap"));
							map.put("stores", jsonObject.getString("stores"));
							map.put("preorder", jsonObject.getString("preorder"));
							map.put("selectedstore", jsonObject.getString("selectedstore"));
							map.put("Standard Delivery", jsonObject.getString("Standard Delivery"));
							map.put("Express Delivery", jsonObject.getString("Express Delivery"));
							map.put("Express_Delivery_Avaialabel", jsonObject.getString("Express_Delivery_Avaialabel"));

							listCart.add(map);
						}

						// Removes one leading minus so the discount shows as a positive amount,
						// for example "-25.00" becomes "25.00"; other values pass through
						// unchanged.
						String disc;
						if(c.getString("coupon_discount").startsWith("-")) {
							disc = c.getString("coupon_discount");
							disc = disc.substring(1);
						}else{
							disc = c.getString("coupon_discount");
						}

						// Store codes: s001/s002 use AED, s005/s006 use QAR, s003/s004 use OMR
						countryCode= PreferencesServices.getInstance().getCountryStoreCode();
						// The three branches differ only in currency prefix, label strings and
						// whether the VAT row can be hidden. A store code outside the six listed
						// leaves the panel untouched and the fields null, although check still
						// becomes true.
						if(countryCode.equals("s001") || countryCode.equals("s002")) {


							// Only this branch labels the price line with the VAT-inclusive
							// string.
							txtCount.setText(getString(R.string.price_vat));
							price = c.getString("subtotal");
							txtPrice.setText("AED " + price);
							txtVAT.setText(c.getString("tax_key"));
							txtVATPrice.setText("AED " + c.getString("tax"));

							// The item count is the number of product rows, not the sum of their
							// quantities.
							PreferencesServices.getInstance().setCartcount("" + listCart.size());
							count = "" + listCart.size();
							subTotal = c.getString("subtotal");
							save = c.getString("save");
							discount = disc;
							VAT=c.getString("tax_key");
							VATValue=c.getString("tax");


							// getDouble throws JSONException when shipping or grandtotal is not
							// numeric, which aborts the parse and keeps the panel hidden.
							double shipChar = c.getDouble("shipping");
							payable = c.getDouble("grandtotal");

							// Shipping is added to the server grand total for display, for example
							// shipping 15 and grandtotal 100 give 115.0.
							double TotalAmount = shipChar + payable;

							// String.valueOf keeps the full double form, for example "115.0"; this
							// is the unformatted value that goes to the next screen until
							// setShipping replaces it.
							totalPrice = String.valueOf(TotalAmount);
							shipCharge = c.getString("shipping");


							txtPayable.setText(getString(R.string.amount_payable3));
							// Locale.US forces a dot as decimal separator and two places whatever
							// the device locale, so 115.0 shows as "AED 115.00".
							txtPayableValue.setText("AED " + String.format(Locale.US, "%.2f", (TotalAmount)));


							txtCouponDiscountValue.setText("AED "+discount);
							// Only the exact string "0" counts as free; a reply such as "0.00" is
							// shown as "AED 0.00".
							if (shipCharge.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("AED " + shipCharge);
							}
						}else if(countryCode.equals("s005") || countryCode.equals("s006")) {
							txtCount.setText(getString(R.string.price_));
							price = c.getString("subtotal");
							txtPrice.setText("QAR " + price);
							txtVAT.setText(c.getString("tax_key"));
							txtVATPrice.setText("QAR " + c.getString("tax"));

							PreferencesServices.getInstance().setCartcount("" + listCart.size());
							count = "" + listCart.size();
							subTotal = c.getString("subtotal");
							save = c.getString("save");
							discount = disc;
							VAT=c.getString("tax_key");
							VATValue=c.getString("tax");

							double shipChar = c.getDouble("shipping");
							payable = c.getDouble("grandtotal");

							double TotalAmount = shipChar + payable;

							totalPrice = String.valueOf(TotalAmount);
							shipCharge = c.getString("shipping");

							txtPayable.setText(getString(R.string.amount_payable3_));
							txtPayableValue.setText("QAR " + String.format(Locale.US, "%.2f", (TotalAmount)));

							// Only the QAR and OMR branches apply this rule; the AED branch always
							// keeps the row.
							if (discount.equals("0")) {
								layout_VAT.setVisibility(View.GONE);
							}
							txtCouponDiscountValue.setText("QAR "+discount);
							if (shipCharge.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("QAR " + shipCharge);
							}
						}else if(countryCode.equals("s003") || countryCode.equals("s004")) {
							txtCount.setText(getString(R.string.price_));
							price = c.getString("subtotal");
							txtPrice.setText("OMR " + price);
							txtVAT.setText(c.getString("tax_key"));
							txtVATPrice.setText("OMR " + c.getString("tax"));
							PreferencesServices.getInstance().setCartcount("" + listCart.size());
							count = "" + listCart.size();
							subTotal = c.getString("subtotal");
							save = c.getString("save");
							discount = disc;
							VAT=c.getString("tax_key");
							VATValue=c.getString("tax");

							double shipChar = c.getDouble("shipping");
							payable = c.getDouble("grandtotal");

							double TotalAmount = shipChar + payable;

							totalPrice = String.valueOf(TotalAmount);
							shipCharge = c.getString("shipping");

							txtPayable.setText(getString(R.string.amount_payable3_));
							txtPayableValue.setText("OMR " + String.format(Locale.US, "%.2f", (TotalAmount)));

							if (discount.equals("0")) {
								layout_VAT.setVisibility(View.GONE);
							}
							txtCouponDiscountValue.setText("OMR "+discount);
							if (shipCharge.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("OMR " + shipCharge);
							}
						}
						// Reached only when status was "true" and nothing threw.
						check = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The shipping request is started only after a successful cart load, so
				// countryCode and the cart id are set before setShipping reads them.
				if (check) {
					llPrice.setVisibility(View.VISIBLE);
					cartAdapter = new MyCartAdapter(Checkout3Activity.this, listCart);
					recyclerView.setAdapter(cartAdapter);
					// The dialog is still showing, so the showpDialog call inside does nothing and
					// one dialog covers both requests.
					getAvaialbleShipping();
				} else {
					// Without this the non-cancelable dialog would block the screen after a failed
					// or unparsable reply.
					hidepDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Maps Volley error subclasses to a short toast; the dialog is closed first so the
				// screen is usable again.
				hidepDialog();
				// Stays null when the error matches none of the listed types.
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

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("customerid", PreferencesServices.getInstance().getUserid());
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
				Log.e("Params", params.toString());
				return params;
			}
		};

		// 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);

		// The shared application queue runs the request off the main thread and calls the
		// listeners back on it.
		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Posts cart id, store code, customer id and address id to get the shipping methods for this
	 * address. It fills listShipping and replaces the radio group in linearLayout. The first
	 * method is checked and applied through setShipping, and a tap on another button applies that
	 * one.
	 */
	private void getAvaialbleShipping() {
		showpDialog();

		String url = "https://www.shop.example/api1/availableShippingMethod.php?";
		Log.e("URL", url);

		// Reset on each call so indexes captured by the click listeners match this reply only.
		listShipping = new ArrayList<>();

		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onResponse(String response) {
				Log.e("Response", response);

				try {
					JSONObject c = new JSONObject(response);
					String status = c.getString("success");

					// On any other status nothing is drawn, and the dialog is still closed after
					// the try block.
					if (status.equals("true")) {

						// shipping is a string holding a JSON array, parsed a second time like
						// products in the cart reply.
						JSONArray data = new JSONArray(c.getString("shipping"));
						for (int i = 0; i < data.length(); i++) {
							JSONObject jsonObject = data.getJSONObject(i);

							HashMap<String, String> map = new HashMap<>();
							map.put("carrier_code", jsonObject.getString("carrier_code"));
							map.put("method_code", jsonObject.getString("method_code"));
							map.put("carrier_title", jsonObject.getString("carrier_title"));
							map.put("method_title", jsonObject.getString("method_title"));
							map.put("amount", jsonObject.getString("amount"));

							listShipping.add(map);

							if (linearLayout != null) {
								linearLayout.removeAllViews();
							}

							// A new group is built from every method gathered so far, so after the
							// last reply entry the layout holds one group with a button for each
							// method.
							RadioGroup radioGroup = new RadioGroup(Checkout3Activity.this);

							// keyI is a final copy of the loop index, so each button's listener
							// keeps its own position in listShipping.
							for (int key = 0; key < listShipping.size(); key++) {
								final int keyI = key;

								RadioButton radioButton = new RadioButton(Checkout3Activity.this);
								radioButton.setText(listShipping.get(key).get("carrier_title"));

								linearLayout.removeAllViews();
								radioGroup.addView(radioButton);
								// The first button is checked and its carrier code becomes the
								// selection, so a method is always applied even if the user never
								// taps one.
								radioGroup.check(radioGroup.getChildAt(0).getId());

								selectedValue = String.valueOf(listShipping.get(0).get("carrier_code"));

								setShipping(selectedValue);

								// A click on the button re-reads its carrier code by the captured
								// index and posts it; the isChecked test skips clicks that leave
								// it unchecked.
								radioButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (radioButton.isChecked()) {
											selectedValue = String.valueOf(listShipping.get(keyI).get("carrier_code"));

											setShipping(selectedValue);
										}
									}
								});
							}
							// Attaching the group here makes its buttons visible.
							if (linearLayout != null) {
								linearLayout.addView(radioGroup);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs on both outcomes of the parse, so the dialog opened by getCartData is
				// closed here.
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

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// All four values must be set: the cart id comes from getCartData and addressID
				// from the launching intent.
				Map<String, String> params = new HashMap<>();
				params.put("cartId", PreferencesServices.getInstance().getCartId());
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
				params.put("customerid", PreferencesServices.getInstance().getUserid());
				// addressID is read when Volley builds the body, not when the request is queued.
				params.put("addressid", addressID);
				Log.e("Params", params.toString());
				return params;
			}
		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);

		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Posts the chosen carrier code with cart, address and customer ids. The reply's shipping,
	 * subtotal, grand total and tax replace both the shown texts and the fields onClick forwards.
	 * It reads countryCode, so it depends on getCartData having run first.
	 */
	private void setShipping(final String shipMethod) {
		showpDialog();

		String url = "https://www.shop.example/api1/setshipping.php?";
		Log.e("URL", url);

		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onResponse(String response) {
				Log.e("Response", response);

				try {
					JSONObject c = new JSONObject(response);
					String status = c.getString("success");

					if (status.equals("true")) {
						// data is a string holding a JSON object, so it is parsed a second time.
						JSONObject data = new JSONObject(c.getString("data"));


						// Same three currency groups as the cart reply; an unknown store code
						// leaves every view unchanged.
						if(countryCode.equals("s001") || countryCode.equals("s002")) {
							amount = data.getString("shipping");
							if (amount.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("AED " + amount);
							}
							subTotal = data.getString("subtotal");
							txtPrice.setText("AED " + subTotal);

							// Unlike getCartData, the server grand_total is shown as sent, with no
							// shipping added and no two-decimal formatting.
							totalPrice = data.getString("grand_total");
							txtPayableValue.setText("AED " + totalPrice);

							VATValue=data.getString("tax");
							txtVATPrice.setText("AED " + VATValue);
						}else if(countryCode.equals("s005") || countryCode.equals("s006")) {

							amount = data.getString("shipping");
							if (amount.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("QAR " + amount);
							}
							subTotal = data.getString("subtotal");
							txtPrice.setText("QAR " + subTotal);

							totalPrice = data.getString("grand_total");
							txtPayableValue.setText("QAR " + totalPrice);

							VATValue=data.getString("tax");
							txtVATPrice.setText("QAR " + VATValue);
						}else if(countryCode.equals("s003") || countryCode.equals("s004")) {
							amount = data.getString("shipping");
							if (amount.equalsIgnoreCase("0")) {
								txtDeliveryValue.setText(R.string.free);
							} else {
								txtDeliveryValue.setText("OMR " + amount);
							}

							subTotal = data.getString("subtotal");
							txtPrice.setText("OMR " + subTotal);

							totalPrice = data.getString("grand_total");
							txtPayableValue.setText("OMR " + totalPrice);

							VATValue=data.getString("tax");
							txtVATPrice.setText("OMR " + VATValue);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Closed whether or not the reply parsed.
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

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// This endpoint takes the cart id under "cartid", while the shipping-methods
				// request uses "cartId".
				params.put("cartid", PreferencesServices.getInstance().getCartId());
				params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
				params.put("addressid", addressID);
				params.put("shipmethod", shipMethod);
				params.put("customerid", PreferencesServices.getInstance().getUserid());
				Log.e("Params", params.toString());
				return params;
			}
		};

		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);

		RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
		requestQueue.add(strReq);
	}

	/**
	 * Routes clicks by view id: back closes the screen, the footer opens the next step, and the
	 * gift-card link shows a toast.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.footer:
				// subTotal and shipCharge are taken from the shown text, so they include the
				// currency prefix or the free label. listCart is sent whole as a Serializable
				// extra, and the shipping method sent is the last selectedValue.
				intent = new Intent(getApplicationContext(), Checkout4Activity.class)
						.putExtra("addressID", addressID)
						.putExtra("name", txtName.getText().toString())
						.putExtra("address", txtAddress.getText().toString())
						.putExtra("count", count)
						.putExtra("subTotal", txtPrice.getText().toString())
						.putExtra("save", save)
						.putExtra("discount", discount)
						.putExtra("totalPrice", totalPrice)
						.putExtra("shipCharge", txtDeliveryValue.getText().toString())
						.putExtra("listCart", listCart)
						.putExtra("VAT", VAT)
						.putExtra("VATValue", VATValue)
						.putExtra("shipMethod", selectedValue);
				startActivity(intent);
				break;
			case R.id.txtApplyGiftCard:
				// The gift-card link only shows a toast; no request is made.
				Toast.makeText(this, "coming soon", Toast.LENGTH_SHORT).show();
				break;
		}
	}


	/**
	 * Binds each cart map to a row, showing image, name, price, quantity, the chosen warranty and
	 * swap options with their totals, and the pickup store or delivery text.
	 */
	public class MyCartAdapter extends RecyclerView.Adapter<MyCartAdapter.MyViewHolder> {
		private Context context;
		private ArrayList<HashMap<String, String>> mItems;

		/**
		 * Shared by all rows but rewritten for each row in onBindViewHolder before use, so they
		 * always hold the ids of the row being bound.
		 */
		private String extwarID = "", swapID = "";

		public MyCartAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
			this.context = context;
			this.mItems = mItems;
		}

		/**
		 * Looks up the row views once, sets their fonts, and starts both option sections visible.
		 */
		public class MyViewHolder extends RecyclerView.ViewHolder {
			public ImageView imgProduct, imgExt, imgSwap;
			public TextView txtProductName, txtMinus, txtQty, txtPlus, txtPrice, txtOutStock, txtExtQty, txtExtValue, txtExtPrice,
					txtSwapQty, txtSwapValue, txtSwapPrice, txtStoreName;
			public RelativeLayout rlExt, rlSwap;

			public MyViewHolder(View view) {
				super(view);
				imgProduct = view.findViewById(R.id.imgProduct);
				txtProductName = view.findViewById(R.id.txtProductName);

				imgExt = view.findViewById(R.id.imgExt);
				imgSwap = view.findViewById(R.id.imgSwap);

				txtMinus = view.findViewById(R.id.txtMinus);
				txtQty = view.findViewById(R.id.txtQty);
				txtPlus = view.findViewById(R.id.txtPlus);
				txtPrice = view.findViewById(R.id.txtPrice);
				txtOutStock = view.findViewById(R.id.txtOutStock);

				txtExtQty = view.findViewById(R.id.txtExtQty);
				txtExtValue = view.findViewById(R.id.txtExtValue);
				txtExtPrice = view.findViewById(R.id.txtExtPrice);

				txtSwapQty = view.findViewById(R.id.txtSwapQty);
				txtSwapValue = view.findViewById(R.id.txtSwapValue);
				txtSwapPrice = view.findViewById(R.id.txtSwapPrice);

				txtStoreName = view.findViewById(R.id.txtStoreName);

				rlExt = view.findViewById(R.id.rlExt);
				rlSwap = view.findViewById(R.id.rlSwap);


				txtProductName.setTypeface(SplashActivity.fontRegular);
				txtMinus.setTypeface(SplashActivity.fontRegular);
				txtQty.setTypeface(SplashActivity.fontRegular);
				txtPlus.setTypeface(SplashActivity.fontRegular);
				txtPrice.setTypeface(SplashActivity.fontSemiBold);
				txtOutStock.setTypeface(SplashActivity.fontRegular);

				txtExtQty.setTypeface(SplashActivity.fontRegular);
				txtExtValue.setTypeface(SplashActivity.fontRegular);
				txtExtPrice.setTypeface(SplashActivity.fontSemiBold);

				txtSwapQty.setTypeface(SplashActivity.fontRegular);
				txtSwapValue.setTypeface(SplashActivity.fontRegular);
				txtSwapPrice.setTypeface(SplashActivity.fontSemiBold);

				txtStoreName.setTypeface(SplashActivity.fontRegular);

				rlExt.setVisibility(View.VISIBLE);
				rlSwap.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Inflates the row without attaching it to the parent; RecyclerView adds it itself.
		 */
		@NonNull
		@Override
		public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_checkout_three, parent, false);

			return new MyViewHolder(v);
		}

		/**
		 * Parses the item's extwar, swap, selected and stores strings as JSON. A JSONException
		 * stops the rest of the block, so later steps such as the store name and the empty-list
		 * hiding are skipped for that row.
		 */
		@Override
		public void onBindViewHolder(@NonNull final Checkout3Activity.MyCartAdapter.MyViewHolder holder, final int position) {
			final HashMap<String, String> map = mItems.get(position);

			// Only the placeholder and error images differ: items of type "simple" get the phone
			// drawable, all others the cb drawable.
			if (map.get("type").equalsIgnoreCase("simple")) {
				Picasso.with(context).load(map.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgProduct);
			} else {
				Picasso.with(context).load(map.get("small_image")).error(R.drawable.cb).placeholder(R.drawable.cb).into(holder.imgProduct);
			}

			holder.txtProductName.setText(map.get("name"));

			// Also writes the activity's countryCode field, which setShipping reads later.
			countryCode= PreferencesServices.getInstance().getCountryStoreCode();
			if(countryCode.equals("s001") || countryCode.equals("s002")) {
				holder.txtPrice.setText("AED " + map.get("price"));
			}else if(countryCode.equals("s005") || countryCode.equals("s006")) {
				holder.txtPrice.setText("QAR " + map.get("price"));
			}else if(countryCode.equals("s003") || countryCode.equals("s004")) {
				holder.txtPrice.setText("OMR " + map.get("price"));
			}
			// The quantity is repeated in the warranty and swap sections because their prices
			// below are per unit times quantity.
			holder.txtQty.setText(getResources().getString(R.string.qty) + map.get("qty"));

			holder.txtExtQty.setText(map.get("qty"));
			holder.txtSwapQty.setText(map.get("qty"));

			final ArrayList<HashMap<String, String>> listEW = new ArrayList<>();
			final ArrayList<HashMap<String, String>> listS = new ArrayList<>();

			final ArrayList<HashMap<String, String>> listSElected = new ArrayList<>();
			final ArrayList<HashMap<String, String>> listStores = new ArrayList<>();

			// A recycled row may come with the sections hidden; this row's options decide again.
			holder.rlExt.setVisibility(View.VISIBLE);
			holder.rlSwap.setVisibility(View.VISIBLE);
			// extwar and swap are JSON objects, each with an id, an image and a values array of
			// id, title and price.
			try {
				JSONObject extwar = new JSONObject(map.get("extwar"));
				extwarID = extwar.getString("id");
				Picasso.with(context).load(extwar.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgExt);

				JSONArray warrantyValues = new JSONArray(extwar.getString("values"));
				for (int i = 0; i < warrantyValues.length(); i++) {
					JSONObject jsonObject = warrantyValues.getJSONObject(i);

					HashMap<String, String> warranty = new HashMap<>();
					warranty.put("id", jsonObject.getString("id"));
					warranty.put("title", jsonObject.getString("title"));
					warranty.put("price", jsonObject.getString("price"));

					listEW.add(warranty);
				}

				JSONObject swap = new JSONObject(map.get("swap"));
				swapID = swap.getString("id");
				Picasso.with(context).load(swap.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgSwap);

				JSONArray swapValues = new JSONArray(swap.getString("values"));
				for (int i = 0; i < swapValues.length(); i++) {
					JSONObject jsonObject = swapValues.getJSONObject(i);

					HashMap<String, String> swapOption = new HashMap<>();
					swapOption.put("id", jsonObject.getString("id"));
					swapOption.put("title", jsonObject.getString("title"));
					swapOption.put("price", jsonObject.getString("price"));

					listS.add(swapOption);
				}

				// Each selected entry pairs an option id with a value id; an entry counts only
				// when opid equals the warranty or swap id and opvalue equals one of that option's
				// value ids.
				JSONArray selectedOptions = new JSONArray(map.get("selected"));
				for (int i = 0; i < selectedOptions.length(); i++) {
					JSONObject jsonObject = selectedOptions.getJSONObject(i);

					HashMap<String, String> selectedOption = new HashMap<>();
					selectedOption.put("opid", jsonObject.getString("opid"));
					selectedOption.put("opvalue", jsonObject.getString("opvalue"));

					listSElected.add(selectedOption);

					if (extwarID.equalsIgnoreCase(jsonObject.getString("opid"))) {
						for (int j = 0; j < listEW.size(); j++) {
							if (jsonObject.getString("opvalue").equalsIgnoreCase(listEW.get(j).get("id"))) {
								holder.txtExtValue.setText(listEW.get(j).get("title") + " " + getString(R.string.forr) + " " + map.get("name"));

								// Both parse as doubles and are multiplied, for example price 49
								// and qty 2 show "AED 98.0"; a non-numeric value throws
								// NumberFormatException, which the JSONException handler does not
								// catch.
								double optionPrice=Double.parseDouble(listEW.get(j).get("price"));
								double qty=Double.parseDouble(map.get("qty"));

								if(countryCode.equals("s001") || countryCode.equals("s002")) {
									holder.txtExtPrice.setText("AED "+(optionPrice*qty));
								}else if(countryCode.equals("s005") || countryCode.equals("s006")) {
									holder.txtExtPrice.setText("QAR "+ (optionPrice*qty));
								}else if(countryCode.equals("s003") || countryCode.equals("s004")) {
									holder.txtExtPrice.setText("OMR " + (optionPrice*qty));
								}

								// A chosen value whose title matches the OEM warranty string hides
								// the warranty section.
								if (listEW.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
									holder.rlExt.setVisibility(View.GONE);
								}
							}
						}
					}
					if (swapID.equalsIgnoreCase(jsonObject.getString("opid"))) {
						for (int j = 0; j < listS.size(); j++) {
							if (jsonObject.getString("opvalue").equalsIgnoreCase(listS.get(j).get("id"))) {
								holder.txtSwapValue.setText(getString(R.string.swap_applied));

								double optionPrice=Double.parseDouble(listS.get(j).get("price"));
								double qty=Double.parseDouble(map.get("qty"));

								if(countryCode.equals("s001") || countryCode.equals("s002")) {
									holder.txtSwapPrice.setText("AED "+(optionPrice*qty));
								}else if(countryCode.equals("s005") || countryCode.equals("s006")) {
									holder.txtSwapPrice.setText("QAR "+ (optionPrice*qty));
								}else if(countryCode.equals("s003") || countryCode.equals("s004")) {
									holder.txtSwapPrice.setText("OMR " + (optionPrice*qty));
								}

								// Choosing the value titled like the no-swap string hides the swap
								// section.
								if (listS.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
									holder.rlSwap.setVisibility(View.GONE);
								}
							}
						}
					}
				}

				// The row shows "collect from" plus the store title only for the store whose
				// storelocatorid equals selectedstore.
				JSONArray stores = new JSONArray(map.get("stores"));
				for (int i = 0; i < stores.length(); i++) {
					JSONObject jsonObject = stores.getJSONObject(i);

					HashMap<String, String> store = new HashMap<>();
					store.put("id", jsonObject.getString("id"));
					store.put("storelocatorid", jsonObject.getString("storelocatorid"));
					store.put("title", jsonObject.getString("title"));

					if (map.get("selectedstore").equalsIgnoreCase(jsonObject.getString("storelocatorid"))) {
						holder.txtStoreName.setText(getString(R.string.collect_from) + "\n" + jsonObject.getString("title"));
					}

					listStores.add(store);
				}
				// An option with no values hides its section, even if a selected entry pointed at
				// it.
				if (listEW.isEmpty()) {
					holder.rlExt.setVisibility(View.GONE);
				}

				if (listS.isEmpty()) {
					holder.rlSwap.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A delivery choice overrides any store text. When selectedstore starts with a
			// delivery label, the text comes from the item field of that name.
			if (map.get("selectedstore").startsWith("Standard Delivery")) {
				holder.txtStoreName.setText(map.get("Standard Delivery"));
			} else if (map.get("selectedstore").startsWith("Express Delivery")) {
				holder.txtStoreName.setText(map.get("Express Delivery"));
			}
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}

	/**
	 * The isShowing test lets chained requests call this freely without stacking dialogs.
	 */
	private void showpDialog() {
		if (!pDialog.isShowing()) {
			pDialog.show();

			// Setting the content after show() replaces the default ProgressDialog layout with the
			// custom one, and the transparent background leaves only that layout visible.
			pDialog.setContentView(R.layout.progress_bar);
			pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
	}

	/**
	 * The isShowing test makes repeated calls from error and success paths harmless.
	 */
	private void hidepDialog() {
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
}
