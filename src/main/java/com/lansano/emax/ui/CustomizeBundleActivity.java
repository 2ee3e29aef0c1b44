/*
 * Builds a custom product bundle: the user picks products into a grid, the screen prices them with
 * per-item discounts, then asks the server for a bundle SKU and adds that bundle to the cart.
 * Bundle rows live in DatabaseHelper storage, cleared in onCreate, and listBundle mirrors them for
 * the grid with position 0 always the add-product tile. Picks come from
 * CustomizeBundleListActivity through onActivityResult, or, when opened from a product page, from
 * a server lookup of the passed SKU. Either path rebuilds listBundle from storage, swaps in a new
 * adapter and calls updatePrice, whose stored fields the cart requests send. Checkout runs as a
 * chain: createBundleSKU, then addToCartBundleProduct, then Checkout1Activity.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.DatabaseHelper;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class CustomizeBundleActivity extends Activity {
	private ImageButton back;
	private ImageButton search,video;
	private TextView txtCart,txtTotalPrice,txtTotalPriceValue,txtPayable,txtPayableValue,txtSave,txtSavePrice,txtAddCart;
	private GridView gridView;
	private CustomizeBundleAdapter bundleAdapter;
	/**
	 * listBundle backs the grid and is shared by reference with the adapter, so in-place removals
	 * show after notifyDataSetChanged while a reassignment needs a new adapter; listSkuOption
	 * holds the option_id and option_value pairs returned with a bundle SKU.
	 */
	private ArrayList<HashMap<String, String>> listBundle,listSkuOption;
	/**
	 * Request code for the product picker; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private int CB_RESULT=0;
	private DatabaseHelper helper;
	private int count = 0;
	private String catID="",pID="";
	private String productSku ="";
	/**
	 * Comma-joined values sent to the server: idsComma comes from updatePrice, while opid and
	 * opvalue are rebuilt by addToCartBundleProduct from listSkuOption.
	 */
	private String idsComma="",opid="",opvalue="";
	private boolean isProductView;
	private String pSku;
	/**
	 * Set by updatePrice as String.valueOf of doubles, for example 150.0, and read later when
	 * createBundleSKU builds its parameters.
	 */
	private String totalPrice,PayablePrice,countryCode="";
	private ProgressDialog pDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Non-cancelable so the user cannot dismiss it while a request is in flight; showpDialog
		// and hidepDialog manage it.
		pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PreferencesServices.init(this);
		setContentView(R.layout.activity_customize_bundle);
		isProductView=getIntent().getBooleanExtra("isProductView", false);
		helper = new DatabaseHelper(this);
		// Clears stored bundle rows at startup, so the bundle this screen builds begins empty.
		helper.deleteBundleData();
		back=(ImageButton)findViewById(R.id.back);
		search=(ImageButton)findViewById(R.id.search);
		video=(ImageButton)findViewById(R.id.video);
		txtCart=(TextView)findViewById(R.id.txtCart);
		txtTotalPrice=(TextView)findViewById(R.id.txtTotalPrice);
		txtTotalPriceValue=(TextView)findViewById(R.id.txtTotalPriceValue);
		txtPayable=(TextView)findViewById(R.id.txtPayable);
		txtPayableValue=(TextView)findViewById(R.id.txtPayableValue);
		txtSave=(TextView)findViewById(R.id.txtSave);
		txtSavePrice=(TextView)findViewById(R.id.txtSavePrice);
		txtAddCart=(TextView)findViewById(R.id.txtAddCart);
		gridView=(GridView)findViewById(R.id.gridView);
		
		txtCart.setTypeface(SplashActivity.fontSemiBold);
		txtTotalPrice.setTypeface(SplashActivity.fontBold);
		txtTotalPriceValue.setTypeface(SplashActivity.fontRegular);
		txtPayable.setTypeface(SplashActivity.fontBold);
		txtPayableValue.setTypeface(SplashActivity.fontRegular);
		txtSave.setTypeface(SplashActivity.fontBold);
		txtSavePrice.setTypeface(SplashActivity.fontRegular);
		txtAddCart.setTypeface(SplashActivity.fontSemiBold);
		
		// Seed the grid with only the add tile at position 0; updatePrice and the adapter skip
		// index 0 when reading product data.
		catID=getIntent().getStringExtra("catId");
		listBundle = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> addEntry = new HashMap<String, String>();
		addEntry.put("catId", catID);
		listBundle.add(addEntry);
		
		bundleAdapter = new CustomizeBundleAdapter(this, listBundle);
		gridView.setAdapter(bundleAdapter);
		
		// Opened from a product page: look up that SKU so it can become the bundle's first item.
		if (isProductView) {
	    	pSku=getIntent().getStringExtra("sku");
	    	getIsCBProduct();
		}
		// Store code 2 gets a mirrored back arrow; the adapter uses the same check to pick its
		// add-tile image.
		if (PreferencesServices.getInstance().getStoreCode()==2) {
			back.setRotation(180);
		}
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any stored row means bundle work in progress, so leaving goes through a
				// confirmation; onBackPressed does the same.
				if (helper.getBundleDataCount() != 0) {
					showAlert();
				} else {
					finish();
				}
			}
		});
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SearchProductActivity.class);
				startActivity(i);
			}
		});
		video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), YoutubePlayer.class);
				startActivity(i);
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the add tile and opens the picker; every other position shows a
				// details popup that can remove that item.
				if (pos == 0) {
					// Only the add tile present means no product is chosen yet, so the picker is
					// given this fixed category.
					if (listBundle.size() == 1){
						catID = "71";
					}
					int bundleCount = helper.getBundleDataCount();
					Intent intent=new Intent(getApplicationContext(),CustomizeBundleListActivity.class);
					if (bundleCount != 0) {
						// The picker is told about the most recently stored bundle row, or gets
						// empty strings when the bundle is empty.
						ArrayList<HashMap<String, String>> lastBundle = helper.lastBundleData();
						intent.putExtra("sku", lastBundle.get(0).get("sku"));
						intent.putExtra("name", lastBundle.get(0).get("name"));
						intent.putExtra("price", lastBundle.get(0).get("price"));
					} else {
						intent.putExtra("sku", "");
						intent.putExtra("name", "");
						intent.putExtra("price", "");
					}
					intent.putExtra("catId", catID);
					// The picked product comes back in onActivityResult under this request code.
					startActivityForResult(intent, CB_RESULT);
				} else {
					showPopupProductView(listBundle.get(pos).get("name"), listBundle.get(pos).get("small_image"), listBundle.get(pos).get("description"), pos, listBundle.get(pos).get("id"));
				}
			}
		});
		txtAddCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PreferencesServices.getInstance().getLoginstatus()) {
					// The size counts the add tile, so at least two real products are needed; tile
					// plus one product gives size 2 and shows the minimum-products alert.
					if (listBundle.size() < 3) {
						new AlertDialog.Builder(CustomizeBundleActivity.this)
						.setMessage(R.string.cb_min_prod)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
					} else {
						// Starts the checkout chain; the progress dialog stays up through both
						// requests unless one fails.
						createBundleSKU();
					}
				} else {
					Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	private void showAlert() {
		new AlertDialog.Builder(CustomizeBundleActivity.this)
		.setTitle(R.string.alert).setMessage(R.string.cb_back)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				// Confirm closes the screen; nothing here deletes the stored rows, and onCreate
				// clears them when the screen next opens.
				finish();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	/**
	 * First cart step: posts the SKU list and both prices from the last updatePrice, and on a
	 * success status with a usable bundleSku hands off to addToCartBundleProduct without hiding
	 * the progress dialog.
	 */
	private void createBundleSKU(){
		showpDialog();
		String url = "https://api.store.example/api1/cbundle.php?";
		Log.e("URL", url);
		// Reset before the request so options from an earlier attempt are not sent again.
		listSkuOption = new ArrayList<HashMap<String,String>>();
		// Request a string response from the provided URL.
		final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) {
						Log.e("Response", response);
						int success = 0;
						// Starts as the text null so that a reply that never sets a real SKU takes
						// the failure path below.
						String bundleSKU = "null";
						String message="";
						try {
							JSONObject obj = new JSONObject(response);
							if(obj.getString("status").equals("success")) {
								success = 1;
								bundleSKU = obj.getString("bundleSku");
								// Read as text and parsed into an array, which works whether the
								// server sends an array or a string holding one.
								JSONArray options = new JSONArray(obj.getString("options"));
								for (int i = 0; i < options.length(); i++) {
									JSONObject option = options.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("option_id", option.getString("option_id"));
									map.put("option_value", option.getString("option_value"));
									listSkuOption.add(map);
								}
							} else {
								success = 0;
								message = getString(R.string.sku_not_generate);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							message=e.toString();
							success = 0;
						}
						// Showing the message in toast
						if (success!=0) {
							if (bundleSKU.equalsIgnoreCase("null")) {
								hidepDialog();
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							} else {
								// The dialog stays showing; the next request hides it when it
								// finishes.
								addToCartBundleProduct(bundleSKU);
							}
						} else {
							hidepDialog();
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					} }, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hidepDialog();
							String message = null;
							// Maps Volley error types to user messages; a type not listed leaves
							// message null.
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
					}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("skus",idsComma);
				param.put("orgprice", totalPrice);
				param.put("splprice", PayablePrice);
				param.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
	        Log.e("Params", param.toString());
	        return param;
			}
		};
		// 30 s timeout with one retry; with backoff 1.0 Volley doubles the timeout, so the retry
		// waits up to 60 s.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		// Add the request to the RequestQueue.
		EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
	}
	/**
	 * Second cart step: flattens the options from createBundleSKU, posts them with the bundle SKU,
	 * the main product from updatePrice and the logged-in user, and on success opens checkout and
	 * closes this screen.
	 */
	private void addToCartBundleProduct(final String bundleSKU) {
		// Cleared on each call so a repeat attempt does not append to the previous string.
		opid = "";
		opvalue = "";
		showpDialog();
		// Only the first option's id is kept while every value is comma-joined; options (7,a),
		// (7,b), (7,c) give opid 7 and opvalue a,b,c. An empty value while opvalue is still empty
		// is replaced by the next one, so no leading comma appears.
		for (int i = 0; i < listSkuOption.size(); i++) {
			if (i == 0) {
				opid = listSkuOption.get(i).get("option_id");
			}
			if (opvalue.equalsIgnoreCase("")){
				opvalue = listSkuOption.get(i).get("option_value");
			} else {
				opvalue = opvalue + "," +listSkuOption.get(i).get("option_value");
			}
		}
		String url = "https://api.store.example/api1/customizeBundleAddtocartProduct1.php?";
		Log.e("URL", url);
		// Request a string response from the provided URL.
		final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) {
						Log.e("Response", response);
						String message="";
						try {
							JSONObject obj = new JSONObject(response);
							// On success checkout opens and this screen finishes; the message
							// toast below shows in every case.
							if(obj.getString("success").equals("true")) {
								Intent intent=new Intent(getApplicationContext(),Checkout1Activity.class);
						  		startActivity(intent);
						  		finish();
							}
							// Read on every reply, so a success also shows the server's message; a
							// missing message key lands in the catch.
							message = obj.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							message=e.toString();
						}
						// Showing the message in toast
						hidepDialog();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					} }, new Response.ErrorListener() {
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
					}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				// pID and productSku are the item at index 1 as set by updatePrice; quantity is
				// always 1.
				param.put("productid",pID);
				param.put("csku",productSku);
				param.put("sku",bundleSKU);
				param.put("customerid", PreferencesServices.getInstance().getUserid());
				param.put("opid", opid);
				param.put("qty", "1");
				param.put("opvalue", opvalue);
				param.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
	        Log.e("Params", param.toString());
	        return param;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		// Add the request to the RequestQueue.
		EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
	}
	/**
	 * Looks up the SKU passed from a product page and, only if the bundle is still empty, stores
	 * the first match as the main item and rebuilds the grid; a non-empty bundle or an empty
	 * result leaves everything as is without a message.
	 */
	private void getIsCBProduct() {
		showpDialog();
		String url = "https://api.store.example/api1/searchBundleProduct.php?";
		Log.e("URL", url);
		// Final so the response listener can fill it; a fresh list is created per call.
		final ArrayList<HashMap<String, String>> listProduct = new ArrayList<HashMap<String,String>>();
		// Request a string response from the provided URL.
		final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) {
						Log.e("Response", response);
						int success = 0;
						String message="";
						try {
							JSONObject obj = new JSONObject(response);
							if(obj.getString("status").equals("success")) {
								success = 1;
								// Like the bundle options, this array is read as text and parsed
								// again.
								JSONArray products = new JSONArray(obj.getString("searchBundleProduct"));
								for (int i = 0; i < products.length(); i++) {
									JSONObject product = products.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", product.getString("id"));
									map.put("sku", product.getString("sku"));
									map.put("parent_id", product.getString("parent_id"));
									map.put("catId", product.getString("CategoryId"));
									map.put("name", product.getString("name"));
									map.put("type", product.getString("type"));
									map.put("old-price", product.getString("old-price"));
									map.put("price", product.getString("price"));
									map.put("small_image", product.getString("small_image"));
									map.put("description", product.getString("description"));
									listProduct.add(map);
								}
							} else {
								success = 0;
								message = obj.getString("message");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							message=e.toString();
							success = 0;
						}
						// Showing the message in toast
						if (success!=0) {
							if (!listProduct.isEmpty()) {
								int bundleCount = helper.getBundleDataCount();
								if (bundleCount == 0) {
									// Flag 1 marks the stored row as the first item; 0 is passed
									// where the picker path passes catlog_rule_price.
									long addCount = helper.addCBProduct("1", listProduct.get(0).get("catId"), listProduct.get(0).get("id"), listProduct.get(0).get("sku"), listProduct.get(0).get("price"), listProduct.get(0).get("name"), listProduct.get(0).get("small_image"), "0", listProduct.get(0).get("old-price"), listProduct.get(0).get("description"),listProduct.get(0).get("parent_id"));
									if(addCount>0){
										Log.e("CatID", catID);
										catID=listProduct.get(0).get("catId");
										Log.e("CatID", catID);
										Toast.makeText(getApplicationContext(), R.string.add_to_bundle, Toast.LENGTH_SHORT).show();
										listBundle=new ArrayList<HashMap<String,String>>();
										HashMap<String, String> addEntry = new HashMap<String, String>();
										addEntry.put("catId", listProduct.get(0).get("catId"));
										addEntry.put("name", "add");
										listBundle.add(addEntry);
										// The list is replaced by the stored rows, which the
										// adapter and updatePrice read with position 0 as the add
										// tile.
										listBundle=helper.getCustomizeBundleData();
										bundleAdapter = new CustomizeBundleAdapter(CustomizeBundleActivity.this, listBundle);
										// A new adapter is needed because listBundle now points to
										// a different list than the old adapter holds.
										gridView.setAdapter(bundleAdapter);
										updatePrice();
									}else{
										Toast.makeText(getApplicationContext(), R.string.going_wrong, Toast.LENGTH_SHORT).show();
									}
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
						// Hidden on every parsed reply, success or not, unlike the cart requests.
						hidepDialog();
					} }, new Response.ErrorListener() {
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
					}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("sku",pSku);
				param.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
	        Log.e("Params", param.toString());
	        return param;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		// Add the request to the RequestQueue.
		EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
	}
	/**
	 * Shows one bundle item's image, name and HTML description in a dialog whose second button
	 * removes that item from storage and from listBundle.
	 */
	private void showPopupProductView(String productname, String image,
			String description, final int pos, final String id) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_product_details);
		ImageView imgPhoto = (ImageView) dialog.findViewById(R.id.imgPhoto);
		ImageView imgProduct = (ImageView) dialog.findViewById(R.id.imgProduct);
		TextView txtProduct = (TextView) dialog
				.findViewById(R.id.txtProduct);
		HtmlTextView txtDescription = (HtmlTextView) dialog
				.findViewById(R.id.txtDescription);
		TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
		TextView txtAddBundle = (TextView) dialog.findViewById(R.id.txtAddBundle);
		txtAddBundle.setVisibility(View.VISIBLE);
		// The shared popup layout's action button is relabelled as remove here.
		txtAddBundle.setText(getString(R.string.remove));
		
		txtProduct.setTypeface(SplashActivity.fontRegular);
		txtDescription.setTypeface(SplashActivity.fontRegular);
		txtCancel.setTypeface(SplashActivity.fontRegular);
		txtAddBundle.setTypeface(SplashActivity.fontRegular);
		
		Picasso.with(getApplicationContext()).load(image)
		.error(R.drawable.phone).placeholder(R.drawable.phone)
		.into(imgPhoto);
		Picasso.with(getApplicationContext()).load(image)
		.error(R.drawable.phone).placeholder(R.drawable.phone)
		.into(imgProduct);
		txtProduct.setText(productname);
		// HtmlHttpImageGetter loads images referenced in the description HTML into the same view.
		txtDescription.setHtml(description,
				new HtmlHttpImageGetter(txtDescription));
		txtCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		txtAddBundle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Delete by product id; the list entry is removed only when storage reports a
				// deleted row, so the two stay in step.
				int delCount = helper.deleteBundleData(id);
				if(delCount>0){
					listBundle.remove(pos);
					Toast.makeText(getApplicationContext(), R.string.remove_from_bundle, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
				}
				// Prices and grid refresh even when the delete failed; the list removal is what
				// changes them.
				updatePrice();
				bundleAdapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}
	/**
	 * Grid adapter over listBundle: position 0 always draws the add tile, other positions draw a
	 * product card with a remove button.
	 */
	public class CustomizeBundleAdapter extends BaseAdapter {
		private Context context;  
		private ArrayList<HashMap<String, String>> mItems;
		/**
		 * Keeps the caller's list by reference, so removals on listBundle are seen after
		 * notifyDataSetChanged.
		 */
		public CustomizeBundleAdapter(Context context, ArrayList<HashMap<String, String>> mDetails) {
			this.context = context;
			this.mItems = mDetails;
		}
		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public HashMap<String, String> getItem(int position) {
			return mItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their view lookups cached in a ViewHolder; recycled
			// rows reuse it.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.row_customize_bundle, parent, false);
				
				holder = new ViewHolder();
				holder.rlMain = (RelativeLayout) convertView.findViewById(R.id.rlMain);
				holder.rlData = (RelativeLayout) convertView.findViewById(R.id.rlData);
				holder.imgAddProduct = (ImageView) convertView.findViewById(R.id.imgAddProduct);
				holder.imgProduct = (ImageView) convertView.findViewById(R.id.imgProduct);
				holder.imgRemove = (ImageButton) convertView.findViewById(R.id.imgRemove);
				holder.txtProductName = (TextView) convertView.findViewById(R.id.txtProductName);
				holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
				holder.txtOldPrice = (TextView) convertView.findViewById(R.id.txtOldPrice);
				
				holder.txtProductName.setTypeface(SplashActivity.fontRegular);
				holder.txtPrice.setTypeface(SplashActivity.fontBold);
				holder.txtOldPrice.setTypeface(SplashActivity.fontRegular);
				// The old price is struck through but stays hidden; its text is still filled in
				// below.
				holder.txtOldPrice.setPaintFlags(holder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.txtOldPrice.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> item = mItems.get(position);
			// Each bind sets both visibilities since a recycled view may have shown the other kind
			// of row.
			if (position==0) {
				holder.rlData.setVisibility(View.GONE);
				holder.imgAddProduct.setVisibility(View.VISIBLE);
				if (PreferencesServices.getInstance().getStoreCode()==2) {
					holder.imgAddProduct.setImageResource(R.drawable.newaddproductboxar);
				} else {
					holder.imgAddProduct.setImageResource(R.drawable.newaddproductbox);
				}
			} else {
				holder.rlData.setVisibility(View.VISIBLE);
				holder.imgAddProduct.setVisibility(View.GONE);
				Picasso.with(context).load(item.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgProduct);
				holder.txtProductName.setText(item.get("name"));
				
				// The currency prefix depends on the store code; for a code in none of the three
				// pairs the price views keep their previous text.
				countryCode = PreferencesServices.getInstance().getCountryStoreCode();
				if (countryCode.equals("s001") || countryCode.equals("s002")) {
					holder.txtPrice.setText("AED " +item.get("price"));
					holder.txtOldPrice.setText("AED " +item.get("old-price"));
				} else if (countryCode.equals("s005") || countryCode.equals("s006")) {
					holder.txtPrice.setText("QAR " +item.get("price"));
					holder.txtOldPrice.setText("AED " +item.get("old-price"));
				} else if (countryCode.equals("s003") || countryCode.equals("s004")) {
					holder.txtPrice.setText("OMR " +item.get("price"));
					holder.txtOldPrice.setText("OMR " +item.get("old-price"));
				}
				// The listener is set on every bind so a recycled button removes the row now at
				// this position, not the one it first showed.
				holder.imgRemove.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("Position", ""+position);
						int delCount = helper.deleteBundleData(listBundle.get(position).get("id"));
						if(delCount>0){
							listBundle.remove(position);
							Toast.makeText(getApplicationContext(), R.string.remove_from_bundle, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
						}
						updatePrice();
						bundleAdapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}
		/**
		 * Cached child views of one grid row, stored in the row's tag.
		 */
		private class ViewHolder {
			RelativeLayout rlData, rlMain;
			ImageView imgProduct, imgAddProduct;
			ImageButton imgRemove;
			TextView txtProductName,txtPrice,txtOldPrice;
		}
	}
	/**
	 * Recomputes bundle totals from listBundle and stores the values the cart requests send. Index
	 * 0 is skipped; index 1 is the main product at full price and also sets pID and productSku;
	 * each later item is cut by its discount percent. Main at 100 plus one item at 50 with
	 * discount 10: total 150, payable 100 + 45 = 145, saving 5, ids sku1,sku2, prices 100,45.0.
	 */
	private void updatePrice(){
		double total=0;
		double payablePrice=0;
		String ids="",prices="";
		double percentage=0;
		double finalPercentage=0;
		for (int i = 0; i < listBundle.size(); i++) {
			if (i!=0) {
				// Every entry past index 0 must carry a numeric price, and past index 1 a numeric
				// discount, or parseDouble throws.
				total=total + Double.parseDouble(listBundle.get(i).get("price"));
				if (i==1) {
					payablePrice=payablePrice+Double.parseDouble(listBundle.get(i).get("price"));
					ids=listBundle.get(i).get("sku");
					prices=listBundle.get(i).get("price");
					pID=listBundle.get(i).get("id");
					productSku =listBundle.get(i).get("sku");
				}
				if (1<i) {
					percentage = Double.parseDouble(listBundle.get(i).get("price")) * Double.parseDouble(listBundle.get(i).get("discount"))/100;
	                finalPercentage = Double.parseDouble(listBundle.get(i).get("price")) - percentage;
					payablePrice=payablePrice + finalPercentage;
					ids=ids+","+listBundle.get(i).get("sku");
					prices = prices+","+finalPercentage;
				} 
			}
		}
		countryCode = PreferencesServices.getInstance().getCountryStoreCode();
		if (countryCode.equals("s001") || countryCode.equals("s002")) {
			// Locale.US keeps a dot as the decimal separator whatever the device locale.
			txtTotalPriceValue.setText("AED "+String.format(Locale.US, "%.2f", total));
			txtPayableValue.setText("AED "+String.format(Locale.US, "%.2f",payablePrice));
			txtSavePrice.setText("AED "+String.format(Locale.US, "%.2f", (total-payablePrice)));
		} else if (countryCode.equals("s005") || countryCode.equals("s006")) {
			txtTotalPriceValue.setText("QAR "+String.format(Locale.US, "%.2f", total));
			txtPayableValue.setText("QAR "+String.format(Locale.US, "%.2f",payablePrice));
			txtSavePrice.setText("QAR "+String.format(Locale.US, "%.2f", (total-payablePrice)));
		} else if (countryCode.equals("s003") || countryCode.equals("s004")) {
			txtTotalPriceValue.setText("OMR "+String.format(Locale.US, "%.2f", total));
			txtPayableValue.setText("OMR "+String.format(Locale.US, "%.2f",payablePrice));
			txtSavePrice.setText("OMR "+String.format(Locale.US, "%.2f", (total-payablePrice)));
		}
		Log.e("ID", ids);
		Log.e("ID", pID);
		Log.e("Prices", prices);
		// With only the add tile left these become an empty string and 0.0, while pID and
		// productSku keep their old values.
		idsComma = ids;
		totalPrice = String.valueOf(total);
		PayablePrice = String.valueOf(payablePrice);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == CB_RESULT) {
				// On RESULT_OK the picker must return data with a HashMap under returnKey; a null
				// intent would fail here.
				Bundle bundle = data.getExtras();
				Serializable picked = bundle.getSerializable("returnKey");
				ArrayList<HashMap<String, String>> listPicked = new ArrayList<HashMap<String,String>>();
				listPicked.add((HashMap<String, String>) picked);
				int bundleCount = helper.getBundleDataCount();
				// An empty bundle means this pick is the first item, stored with flag 1; later
				// picks use flag 0.
				if (bundleCount==0) {
					long addCount = helper.addCBProduct("1", listPicked.get(0).get("catId"), listPicked.get(0).get("id"), listPicked.get(0).get("sku"), listPicked.get(0).get("price"), listPicked.get(0).get("name"), listPicked.get(0).get("small_image"),listPicked.get(0).get("catlog_rule_price"), listPicked.get(0).get("old-price"), listPicked.get(0).get("description"), listPicked.get(0).get("parent_id"));
					if(addCount>0){
						// catID comes from the extra named catID, not the map's catId, and is used
						// for the next picker launch.
						catID=bundle.getString("catID");
						Toast.makeText(getApplicationContext(), R.string.add_to_bundle, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.going_wrong, Toast.LENGTH_SHORT).show();
					}
				} else {
					long addCount = helper.addCBProduct("0", listPicked.get(0).get("catId"), listPicked.get(0).get("id"), listPicked.get(0).get("sku"), listPicked.get(0).get("price"), listPicked.get(0).get("name"), listPicked.get(0).get("small_image"),listPicked.get(0).get("catlog_rule_price"), listPicked.get(0).get("old-price"), listPicked.get(0).get("description"), listPicked.get(0).get("parent_id"));
					if(addCount>0){
						catID=bundle.getString("catID");
						Toast.makeText(getApplicationContext(), R.string.add_to_bundle, Toast.LENGTH_SHORT).show();
					} else {
						// A failed insert for a later item is reported as already added.
						Toast.makeText(getApplicationContext(), R.string.already_added, Toast.LENGTH_SHORT).show();
					}
				}
				listBundle = new ArrayList<HashMap<String,String>>();
				HashMap<String, String> addEntry = new HashMap<String, String>();
				addEntry.put("id", catID);
				listBundle.add(addEntry);
				// Same rebuild as in getIsCBProduct: stored rows replace the list, so a new
				// adapter is set.
				listBundle = helper.getCustomizeBundleData();
				bundleAdapter = new CustomizeBundleAdapter(this, listBundle);
				gridView.setAdapter(bundleAdapter);
				updatePrice();
			}
		}
	}
	@Override
	public void onBackPressed() {
		if (helper.getBundleDataCount() != 0) {
			showAlert();
		} else {
			finish();
		}
	}
	/**
	 * The isShowing guard lets the chained requests call this again without stacking; the custom
	 * layout is set after show and the window background cleared so only the progress layout
	 * appears.
	 */
	private void showpDialog() {
        if (!pDialog.isShowing()){
        	pDialog.show();
        	pDialog.setContentView(R.layout.progress_bar);
        	pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
    /**
     * Dismisses only when showing, so failure paths that already hid the dialog can call this
     * again.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()){
        	pDialog.dismiss();
        }
    }
}
