/*
 * Collects the user's phone number during signup, asks the server to send an SMS to it, and on
 * success hands the number to the host activity. findCountry picks a country ISO code from the
 * network for GSM phones, falling back to "ng". populateCountryCode then fills a spinner from two
 * parallel string arrays, and choosing a country writes "+code" into the code field. Next joins
 * the code and number, ensures a leading "+", and calls the "sendsms" API. onApiResult reports
 * TYPE_NUMBER_SELECTED to ISignupCallback with the number under PinCodeScreen.USER_NUMBER.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.listners.ApiResultListener;
import com.solvora.listners.ISignupCallback;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.PinCodeScreen;
import com.solvora.ui.SignupScreen;
import com.solvora.util.Methods;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNumberFragment extends Fragment implements View.OnClickListener,ApiResultListener{
	View rootView=null;
	/**
	 * Set by casting the host in onAttach, so the host must implement ISignupCallback or a
	 * ClassCastException is thrown.
	 */
	ISignupCallback signupCallback=null;
	/**
	 * Kept from onClickNext until onApiResult, so the reported number is the one the SMS request
	 * used.
	 */
	String phoneNumber="";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		signupCallback = (ISignupCallback) activity;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup contauiner,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frag_get_number, null);
		// Needs rootView, so it must run after the inflation above.
		findCountry();
		TextView tvNext = (TextView) rootView.findViewById(R.id.idtvNext);
		tvNext.setClickable(true);
		tvNext.setOnClickListener(this);
		
		return rootView;
	}

	private void findCountry(){
	
		String countryCode = "";
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Only GSM phones supply a network country; CDMA and every other type fall back to the
		// default below.
		switch (tm.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			countryCode = null;
			break;
		
		case TelephonyManager.PHONE_TYPE_GSM:
			countryCode = tm.getNetworkCountryIso();
			tm.getNetworkOperator();
			break;
		default:
			countryCode = null;
			break;
		}
		if(countryCode==null ||countryCode.length()==0)
			countryCode="ng";
		populateCountryCode(countryCode);
		
	}
	
	private void populateCountryCode(String simcode){
		/**
		 * For loading country from JSON file
		 */
		String countriesJSONObject = Methods.readFileFromAssets("countrylist.json");

		try {
			JSONArray countriesArray = new JSONArray(countriesJSONObject);
			for(int n=0;n<countriesArray.length();n++){
				countriesArray.getJSONObject(n);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/**
		 * For loading countries from arrays.xml file
		 */
		final EditText countryCode = (EditText) rootView.findViewById(R.id.idetCountryCode);
		final Spinner countrySpinner=(Spinner)rootView.findViewById(R.id.idspCountries);
		String country[]=getResources().getStringArray(R.array.countryNameArray);
		// Matched to country by index, so both arrays must list countries in the same order and
		// length.
		final String code[]=getResources().getStringArray(R.array.countryCodeArray);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),android.R.layout.simple_spinner_item,android.R.id.text1,country);
		adapter.setDropDownViewResource(R.layout.view_spinner_dropdown);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String result=code[position];
				// A selected code of "44" shows as "+44".
				countryCode.setText("+"+result);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.idtvNext:
			onClickNext();
			break;

		default:
			break;
		}
		
	}



	private void onClickNext() {
		EditText countryCode = (EditText) rootView.findViewById(R.id.idetCountryCode);
		EditText countryNumber = (EditText) rootView.findViewById(R.id.idetCountryNumber);
		// Code "+44" and number "123" give "+44123". With an empty code field, "123" becomes
		// "+123" below.
		phoneNumber=countryCode.getText().toString()+countryNumber.getText().toString();
		if(!phoneNumber.startsWith("+")){
			phoneNumber = "+"+phoneNumber;
		}
		//call SMS API
        Bundle values = new Bundle();
        values.putString("api", "sendsms");
        values.putString("username", phoneNumber);
        // The reply arrives through this fragment's onApiResult.
        NetworkHelper.sendSMSAPI(getActivity(), values, this, true);
		
	}

	@Override
	public void onApiResult(String result) {
			// Skips the reply when the activity is finishing or the fragment is detached or being
			// removed, since the toast and callback need a live host.
			if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving()&&!isDetached()){
				try {
					JSONObject obj = new JSONObject(result);
					// A missing "success" reads as 0, so only an explicit 1 moves signup forward;
					// other replies are ignored without a message.
					int success = obj.optInt("success");
					if(success==1){
						ToastNotifUtils.showToastMessage(getActivity(), getString(R.string.toast_sms_sent_successfully));
						Bundle bundle = new Bundle();
						bundle.putString(PinCodeScreen.USER_NUMBER, phoneNumber);
						signupCallback.onStepComplete(SignupScreen.TYPE_NUMBER_SELECTED,bundle);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
	}

	@Override
	public void onTimeOut() {
		
	}

	@Override
	public void onError(String msg) {
		
	}


}
