/*
 * Shows a withdrawal form built from a JSON payload in the launching Intent, lets the user pick a
 * payee account, and submits the amount. init parses the payload into body and list, builds one
 * display label per entry into items, and preselects the first entry's tp into type; onClick later
 * reuses list, items and type. A sticky AddCashPwdEvent with an empty message hides the password
 * row, and the bus registration spans onStart to onStop. A successful submit posts a sticky
 * UpdateMeEvent, finishes this screen and opens the cash record screen.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;

import de.greenrobot.event.EventBus;

import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;
import org.lasque.tusdk.impl.view.widget.TuActionSheet;

public class ApplyCashActivity extends BaseActivity implements View.OnClickListener{


    private View mVCommit;
    private TextView alipay;
    private TextView date;
    private View mVFindPwd;
    private TextView cash;
    /**
     * Display labels, one per entry of list and in the same order, so an index picked from the
     * sheet addresses both arrays.
     */
    String[] items;
    private TextView max;
    private View pwd_layout;
    /**
     * tp of the currently selected payee, sent as "tp" on submit.
     */
    int type=0;
    JsonObject body;
    JsonArray list;
    private EditText apply_cash_pwd;

    @Override
    protected int getLayoutId() {

        return R.layout.activity_apply_cash;
    }

    @Override
    protected void findViews() {
        mVCommit=findViewById(R.id.v_commit);
        mVFindPwd=findViewById(R.id.v_find_pwd);
        pwd_layout=findViewById(R.id.pwd_layout);


        alipay=(TextView) findViewById(R.id.alipay);
        max=(TextView) findViewById(R.id.max);
        cash=(TextView) findViewById(R.id.cash);
        date=(TextView)findViewById(R.id.date);
        apply_cash_pwd=(EditText) findViewById(R.id.apply_cash_pwd);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the last sticky event already posted, so a password change
        // made before this screen started still reaches onEvent.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(AddCashPwdEvent event ) {
        if(TextUtils.isEmpty(event.message)){
            pwd_layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void init() {
        this.setTitle(R.string.apply_cash_title);

        // The launcher must put the JSON string under this class's full name.
        body= new JsonParser().parse(this.getIntent().getStringExtra(ApplyCashActivity.class.getName())).getAsJsonObject();
          list=body.get("list").getAsJsonArray();

        this.items=new String[list.size()];
        for(int i=0;i<this.items.length;i++) {
            JsonObject payee=list.get(i).getAsJsonObject();
            String ai ;
            // tp 1 gets Alipay formatting and label; any other value, for example 2, gets the
            // weixin_red label plus Utils.formatWeixin output.
            if(payee.get("tp").getAsInt()==1){
                ai = Utils.formatAlipay(payee.get("ai").getAsString());
            }else {
                ai = Utils.formatWeixin(payee.get("ai").getAsString());
            }
            this.items[i] = (payee.get("tp").getAsInt() == 1 ? getString(R.string.alipay) : getString(R.string.weixin_red)) + " " + ai;
            // The first entry is preselected: its label, tp and tip stay in effect until the user
            // picks another account.
            if(i == 0){
                alipay.setText(items[i]);
                this.type = payee.get("tp").getAsInt();
                date.setText(payee.get("tip").getAsString());
            }
        }
        // The password row is visible only when pwd equals 1.
        pwd_layout.setVisibility(body.get("pwd").getAsInt() == 1 ? View.VISIBLE : View.GONE);
        body.get("list").getAsJsonArray().get(0).getAsJsonObject();
        // pt_m fills both the maximum display and the prefilled amount.
        max.setText(body.get("pt_m").getAsString());
        cash.setText(body.get("pt_m").getAsString());
    }


    @Override
    protected void setListeners() {

       mVCommit.setOnClickListener(this);

        mVFindPwd.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.v_commit){
            // isShown also accounts for ancestor visibility, so a password is demanded only while
            // the row is actually on screen.
            if(pwd_layout.isShown() && TextUtils.isEmpty(apply_cash_pwd.getText())){
                Tips.with(mVCommit).text("请输入提现密码").show();
            }else {
                JsonObject data=new JsonObject();
                // The amount comes from the cash TextView's text, which init filled with pt_m,
                // parsed as a float.
                data.addProperty("m",Float.parseFloat(cash.getText().toString()));
                data.addProperty("tp",type);
                // The password text is sent even when the row is hidden, in which case it is
                // whatever the field holds.
                data.addProperty("p",apply_cash_pwd.getText().toString());
                Oola.with(context).post(M.wdSubmit,data.toString(),new OolaResultListner(){

                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        // Code 1 is success: the server's body.tip is shown, falling back to a
                        // fixed message when body or tip is absent or not the expected type.
                        if(code==1){
                            EventBus.getDefault().postSticky(new UpdateMeEvent());
                            try{
                                Tips.with(mVCommit).text(result.get("body").getAsJsonObject().get("tip").getAsString()).show();
                            }catch (Exception e){
                                Tips.with(mVCommit).text("提交成功!").show();
                            }
                            finish();
                            startActivity(new Intent(context,CashRecordActivity.class));
                        }else{
                            Tips.with(mVCommit).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Tips.with(mVCommit).text(getString(R.string.net_error)).show();
                    }
                });
            }
        } else if (id == R.id.v_find_pwd) {
            startActivity(new Intent(this,FindPwdActivity.class));
        } else if (id == R.id.account_drop) {
            TuActionSheet tas=new TuActionSheet(this);
            tas.init("提现到","取消",null,items);
            // The clicked index i selects the matching list entry, updating type, the tip text and
            // the account label together.
            tas.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                @Override
                public void onActionSheetClicked(TuSdkActionSheet tuSdkActionSheet, int i) {
                    JsonObject item=list.get(i).getAsJsonObject();
                    type=item.get("tp").getAsInt();
                    date.setText(item.get("tip").getAsString());
                    alipay.setText(items[i]);
                }

            });
        }
    }
}
