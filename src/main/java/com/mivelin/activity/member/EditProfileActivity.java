/*
 * Lets the signed-in user edit their profile and send it to the server. onCreate clones the
 * current user into tempUser, which holds the picker choices and the avatar path until saving; the
 * text rows and intro are read straight from their views when saving. Experience level and
 * interests open SelectionActivity through goSelection with a JSON SelectParam, and
 * onActivityResult maps the returned indices back to keys on tempUser. save() uploads a newly
 * picked picture first, then re-enters itself from a main-thread Handler to post the profile; on
 * success it refreshes the profile, may post a sticky event, and finishes.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.home.SelectionActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.SelectParam;
import com.mivelin.model.User;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.Common;
import com.mivelin.widget.labels.InfoEditProfileView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;

public class EditProfileActivity extends MiveLinActivity {

	/**
	 * Request codes carried in SelectParam.requestCode and used for startActivityForResult;
	 * onActivityResult compares against them to decide which field a picker result belongs to.
	 */
	public static int CODE_EXP = 0x65;
	public static int CODE_INTEREST = 0x66;

	View btn_save;
	TextView btn_connect_fb;
	TextView textProfilePicView;

	EditText edit_intro;
	ImageView img_user;

	LinearLayout layout_container_changepw;
	LinearLayout layout_container_profile_info;

	InfoEditProfileView firstNameInfo, lastNameInfo, appearNameInfo, levelHikingExpInfo, yearsInfo, interestInfo, changePwInfo;

	ImportImageManager importImageManager;
	/**
	 * Set when an image is picked and cleared when the upload succeeds; save() branches on it, so
	 * clearing it is what lets the re-entered save() post the profile.
	 */
	boolean needUploadPic = false;
	/**
	 * Set only after an upload finishes, and decides whether a successful save posts
	 * ProfilePicUpdated.
	 */
	boolean picUploaded = false;
	Uri profilePic;
	/**
	 * Working copy edited by the pickers and the image callbacks; UserManager is refreshed only
	 * through getProfile() after the server accepts the save.
	 */
	User tempUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_profile);
		// The clone must exist before init() and setView(), whose listeners and initial values
		// read tempUser.
		tempUser = (User) UserManager.getUser().clone();
		init();
		setView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			try {

				// Picker results return their SelectParam as JSON under "target"; results without
				// it, such as image picks, fall through to importImageManager below.
				String targetString = data.getStringExtra("target");

				if (targetString != null) {
					SelectParam target = new Gson().fromJson(targetString, new TypeToken<SelectParam>() {
					}.getType());

					int selected = target.selectedOption;
					ArrayList<Integer> selectedOptions = target.selectedOptions;

					if (requestCode == CODE_EXP) {
						// selected is an index into getExpTypeKeys(); e.g. selected 2 stores the
						// third key as expLevel and displays its Exp_Type label.
						tempUser.expLevel = UserManager.getExpTypeKeys().get(selected);
						levelHikingExpInfo.setValue(UserManager.Exp_Type.get(tempUser.expLevel));
					}

					if (requestCode == CODE_INTEREST) {
						// Joins the keys at the chosen indices with commas and no trailing comma,
						// e.g. indices [0, 3] give "key0,key3"; an empty selection leaves "".
						String interests = "";
						for (Integer selectedKey : selectedOptions) {
							if (interests.length() > 0) interests += "," + UserManager.getInterestTypeKeys().get(selectedKey);
							else interests = UserManager.getInterestTypeKeys().get(selectedKey);
						}
						tempUser.interests = interests;
						interestInfo.setValue(tempUser.getInterestInDisplay());
					}

				}
			} catch (Exception e) {
			}
		}

		// Every result is forwarded, including picker results handled above, so the image manager
		// can act on its own request codes.
		importImageManager.onActivityResult(requestCode, resultCode, data);

	}

	void init() {
		textProfilePicView = (TextView) findViewById(R.id.textProfilePicView);
		btn_connect_fb = (TextView) findViewById(R.id.btn_connect_fb);
		btn_save = findViewById(R.id.btn_save);

		layout_container_profile_info = (LinearLayout) findViewById(R.id.layout_container_profile_info);
		layout_container_changepw = (LinearLayout) findViewById(R.id.layout_container_changepw);

		edit_intro = (EditText) findViewById(R.id.edit_intro);
		img_user = (ImageView) findViewById(R.id.img_user);

		firstNameInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_First_Name));
		lastNameInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_Last_Name));
		appearNameInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_Display_Name));
		levelHikingExpInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_Level_Hiking_Experience));
		levelHikingExpInfo.getView().setOnClickListener(v -> {
			SelectParam target = new SelectParam();
			target.name = getString(R.string.TXT_MEMBER_Level_Hiking_Experience);
			target.optionLabels = UserManager.getExpTypeValues();

			// Preselects the current level's index, falling back to 0 when expLevel is not a known
			// key.
			if (UserManager.Exp_Type.containsKey(tempUser.expLevel)) target.selectedOption = UserManager.getExpTypeKeys().indexOf(tempUser.expLevel);
			else
				target.selectedOption = 0;

			target.requestCode = CODE_EXP;
			goSelection(target, false);
		});

		yearsInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_Year_Hiking));
		// The years row takes digits through a number keyboard.
		yearsInfo.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		interestInfo = new InfoEditProfileView(layout_container_profile_info, getString(R.string.TXT_MEMBER_Interest));
		interestInfo.getView().setOnClickListener(v -> {
			SelectParam target = new SelectParam();
			target.name = getString(R.string.TXT_MEMBER_Interest);
			target.optionLabels = UserManager.getInterestTypeValues();
			
			// Only keys known to Interest_Type are preselected, as their indices in
			// getInterestTypeKeys().
			for(String key : tempUser.getInterest()){
				if(UserManager.Interest_Type.containsKey(key)) {
					target.selectedOptions.add(UserManager.getInterestTypeKeys().indexOf(key));
				}
			}
			target.requestCode = CODE_INTEREST;
			goSelection(target, true);
		});
		changePwInfo = new InfoEditProfileView(layout_container_changepw, getString(R.string.TXT_MEMBER_Change_Password));
		levelHikingExpInfo.setIcon(R.drawable.as_btn_settings_arrow);
		interestInfo.setIcon(R.drawable.as_btn_settings_arrow);
		changePwInfo.setIcon(R.drawable.as_btn_settings_arrow);
		// These rows act as buttons that open other screens, so typing is turned off.
		changePwInfo.enableInput(false);
		interestInfo.enableInput(false);
		levelHikingExpInfo.enableInput(false);

		TopNavManager topNavManager = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
		topNavManager.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, this.getString(R.string.TXT_SETTING_Edit_Profile), e -> {
		});

		topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_cancel_white, "", e -> {
			onBackPressed();
		});

		importImageManager = new ImportImageManager(me(), new ImportImageManager.ImportImageCallback() {

			@Override
			public void onImageLoaded(Uri uri) {
				// The picked image is only previewed here; the upload waits until save().
				profilePic = uri;
				needUploadPic = true;
				Picasso.with(me()).load(uri).transform(new CropCircleTransformation()).into(img_user);
			}

			@Override
			public void onImageError() {

			}

			@Override
			public void onImageDelete() {
				img_user.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
				// Clearing the picture sets avator to a single space, which save() sends unchanged
				// as the "avator" parameter.
				tempUser.avator = " ";
			}
		});
		importImageManager.setActivity(me());
		importImageManager.setIsCirleImage(false);
		importImageManager.setDialogTitle(getString(R.string.TXT_MEMBER_Profile_Picture));
	}

	void setView() {
		try {
			// Loads the stored avatar first, then overwrites it with the placeholder and the "add"
			// label when no avatar is available.
			Picasso.with(me()).load(tempUser.getAvator()).transform(new CropCircleTransformation()).into(img_user);
			if (!tempUser.isAvatorAvailable()) {
				img_user.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
				textProfilePicView.setText(getString(R.string.TXT_MEMBER_Add_Profile_Picture));
			} else {
				textProfilePicView.setText(getString(R.string.TXT_MEMBER_Change_Profile_Picture));
			}
			textProfilePicView.setOnClickListener(e -> {
				importImageManager.showAddImageDialog(true);
			});
			img_user.setOnClickListener(e -> {
				importImageManager.showAddImageDialog(true);
			});

			firstNameInfo.setValue(tempUser.firstName);
			lastNameInfo.setValue(tempUser.lastName);

			// The experience row stays empty when expLevel is not a known key.
			if (UserManager.Exp_Type.containsKey(tempUser.expLevel)) {
				levelHikingExpInfo.setValue(UserManager.Exp_Type.get(tempUser.expLevel));
			}

			yearsInfo.setValue(tempUser.hikeYears);
			appearNameInfo.setValue(tempUser.name);
			interestInfo.setValue(tempUser.getInterestInDisplay());
			if (tempUser.aboutMe != null) {
				edit_intro.setText(tempUser.aboutMe);
			}

			btn_save.setOnClickListener(e -> save());
			changePwInfo.getView().setOnClickListener(v -> {
				Intent intent = new Intent(me(), ChangePwActivity.class);
				startActivity(intent);
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SelectParam travels as JSON under "target", and its requestCode becomes the activity
	 * request code so onActivityResult can route the answer.
	 */
	public void goSelection(SelectParam target, boolean isMulti) {
		Intent intent = new Intent(me(), SelectionActivity.class);

		Bundle mBundle = new Bundle();
		mBundle.putString("target", new Gson().toJson(target));
		mBundle.putBoolean("isMulti", isMulti);
		intent.putExtras(mBundle);

		startActivityForResult(intent, target.requestCode);
	}

	public void save() {
		// A true result from checkInputValue on the display name stops the save.
		if (checkInputValue(appearNameInfo.getValue(), R.string.TXT_MEMBER_Display_Name)) {
			return;
		}

		if (needUploadPic) {
			// Upload the new picture first, then save again with its server path
			uploadPhoto(profilePic, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					picUploaded = true;
					tempUser.avator = (String) inputMessage.obj;
					save();
				}
			});
		} else {

			HashMap<String, String> params = new HashMap<String, String>();
			params = ServerLink.prepareParams(params);
			params.put("t", "profileEdit");
			params.put("action", "w");
			params.put("mode", "o");

			// Optional fields are sent only when non-empty; nickName and avator are sent on every
			// request.
			if (firstNameInfo.getValue().length() > 0) params.put("firstName", firstNameInfo.getValue());
			if (lastNameInfo.getValue().length() > 0) params.put("lastName", lastNameInfo.getValue());
			params.put("nickName", appearNameInfo.getValue());
			if (tempUser.expLevel != null && tempUser.expLevel.length() > 0) params.put("expLevel", tempUser.expLevel);
			if (yearsInfo.getValue() != null && yearsInfo.getValue().length() > 0) params.put("hikeYears", yearsInfo.getValue());
			if (edit_intro.getText().length() > 0) params.put("aboutMe", edit_intro.getText().toString());
			if (tempUser.interests != null && tempUser.interests.length() > 0) params.put("interests", tempUser.interests);

			// Holds the existing path, the path built after an upload, or a single space after the
			// picture was cleared.
			params.put("avator", tempUser.avator);

			params.put("role", "10");
			params.put("lang", "1");
			params.put("i", "0");

			HashMap<String, String> objects = new HashMap<String, String>();

			// Created lazily and shared with uploadPhoto.
			if (stm == null) stm = new ServerTaskManager();
			stm.startTask(ServerLink.SERVER_PREFIX, params, objects, new AppServerTaskListener() {

				@Override
				public void onStart() {
					showLoading();
				}

				@Override
				public void onSuccess(String result) {
					hideLoading();
					Common.d("result" + result);
					User user = new Gson().fromJson(result, new TypeToken<User>() {
					}.getType());
					if (user != null) {
						// The status is compared case-insensitively; on failure the server message
						// is shown and the screen stays open, and a null parse does nothing.
						if (user.status.equalsIgnoreCase("SUCCESS")) {
							UserManager.getProfile();
							// Posted as sticky so a DashboardFragment subscriber that registers
							// later still receives it.
							if (picUploaded) EventBus.getDefault().postSticky(new DashboardFragment.ProfilePicUpdated());
							finish();
						} else if (user.message != null) {
							Toast.makeText(App.me, user.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError(String retValue, String errMsg, String errDetail) {
					hideLoading();

				}

			}, 1);
		}
	}

	/**
	 * Uploads the image as the "photo" file named after the URI's last segment, then hands the
	 * built server path to the handler as the message object.
	 */
	void uploadPhoto(Uri photo, Handler handler) {
		Common.d("[UploadManager] uploadPhoto " + photo);

		HashMap<String, String> params = new HashMap<String, String>();
		params = ServerLink.prepareParams(params);
		params.put("t", "photoUpload");
		params.put("action", "w");
		params.put("mode", "o");

		Common.d("uri" + photo);
		Common.d("photo.getLastPathSegment()" + photo.getLastPathSegment().split("\\.")[0]);

		params.put("file_param", "photo");
		params.put("file_name", photo.getLastPathSegment());

		if (stm == null) stm = new ServerTaskManager();
		stm.startUploadPhotoTask(ServerLink.SERVER_PREFIX, params, photo, new AppServerTaskListener() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				// Cleared before the message is sent, so the save() that the handler re-enters
				// takes the profile branch instead of uploading again.
				needUploadPic = false;
				// Server-side path of the uploaded picture
				String path = "/uploads/users/" + UserManager.getUser().getUserIdPer1000() + "/" + UserManager.getUser().userId + "/upload/GPX/.thumbs/" + photo.getLastPathSegment();
				Message msg = handler.obtainMessage();
				msg.obj = path;
				handler.sendMessage(msg);

			}

			@Override
			public void onError(String retValue, String errMsg, String errDetail) {
				// On failure only the loading view is hidden; the handler never runs, so no
				// profile save follows.
				hideLoading();
			}
		});
	}
}
