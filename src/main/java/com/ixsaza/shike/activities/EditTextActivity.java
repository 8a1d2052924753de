/*
 * Lets the user edit one field of the cached user profile on a screen configured from a JSON spec
 * passed in the launching intent. findViews parses the spec and sets up the input box and the
 * toolbar "done" button, and init loads the profile from Prefs and sets the title; init reads
 * editJson, so it relies on findViews having run first. Pressing done validates the text, writes
 * it into the profile under the spec's "key", and posts the whole profile to the server. On
 * success the profile is saved back to Prefs, a sticky UpdateMeEvent is posted, and the new
 * profile goes back to the caller as the result.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class EditTextActivity extends BaseActivity {

    private EditText editText;
    /**
     * Working copy of the cached "UserProfile"; the edited value is written into it before the
     * request and it is reloaded from Prefs whenever the request fails.
     */
    private JsonObject json;
    /**
     * Parsed edit spec from the "editJson" extra; read on every button press, so it must stay set
     * for the activity's lifetime.
     */
    private JsonObject editJson;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_text;
    }

    @Override
    protected void findViews() {
        // The spec must carry "title", "hint", "text", "inputType", "max" and "key". "line",
        // "limit" and "empty" are optional.
        editJson = JsonStr.from(getIntent().getStringExtra("editJson"));

        setToolbarRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so text of only spaces counts as empty and its length is 0 for
                // the limit check.
                String text = editText.getText().toString().trim();
                // Empty text is refused only when "empty" is present and false, and the spec's
                // hint is reused as the error tip.
                if (editJson.has("empty") && !editJson.get("empty").getAsBoolean() && TextUtils.isEmpty(text)) {
                    Tips.with(editText).text(editJson.get("hint").getAsString()).show();
                } else if (editJson.has("limit") && text.length() < editJson.get("limit").getAsInt()) {
                    Tips.with(editText).text("长度不能小于" + editJson.get("limit").getAsInt()).show();
                } else {
                    // Only the spec's key changes; all other profile fields are sent unchanged
                    // with it.
                    json.addProperty(editJson.get("key").getAsString(), text);
                    updateInfo();
                }
            }
        });

        editText = (EditText) findViewById(R.id.editText);
        editText.setHint(editJson.get("hint").getAsString());
        editText.setText(editJson.get("text").getAsString());
        // Puts the cursor after the preset text.
        editText.setSelection(editText.length());

        // Without "line" the box keeps its layout's line settings.
        if (editJson.has("line")) {
            editText.setSingleLine(false);
            editText.setLines(editJson.get("line").getAsInt());
        }

        editText.setInputType(editJson.get("inputType").getAsInt());

        // setFilters replaces any filters set earlier; the length cap is installed after setText,
        // so it limits later edits.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editJson.get("max").getAsInt())});
    }

    @Override
    protected void init() {
        // Loaded here, and not at click time, so a failed request must reload it to drop the
        // unsaved edit.
        json = Prefs.with(context).getJson("UserProfile");
        mTvTitle.setText(editJson.get("title").getAsString());
    }

    @Override
    protected void setListeners() {

    }

    private void updateInfo() {
        showProgress();

        // The full profile JSON is the request body, not just the edited field.
        Oola.with(this).post(M.meUpBinfo, json.toString(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                dismissProgress();
                // A code of 1 is the only success case; any other code shows the server's "msg".
                if (code == 1) {
                    EventBus.getDefault().postSticky(new UpdateMeEvent());
                    // Saved only after the server accepts, so Prefs never holds an edit the server
                    // refused.
                    Prefs.with(context).save("UserProfile", json);
                    Intent data = new Intent();
                    data.putExtra("UserProfile", json.toString());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Tips.with(editText).text(result.get("msg").getAsString()).show();
                    // Reloading throws away the value written at the done press, so the next
                    // attempt starts from the saved profile.
                    json = Prefs.with(context).getJson("UserProfile");
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                Tips.with(editText).text("网络异常,请重试!").show();
                json = Prefs.with(context).getJson("UserProfile");
                dismissProgress();
            }
        });
    }

    /**
     * Callers pass the spec as a JSON string and get the updated profile back as the "UserProfile"
     * string extra in onActivityResult.
     */
    public static void edit(Activity context, int requestCode, String jsonData) {
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtra("editJson", jsonData);
        context.startActivityForResult(intent, requestCode);
    }
}
