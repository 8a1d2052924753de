/*
 * Reads a QR code from the live camera view or from a photo picked in an album component, and
 * reports its text. Both paths end in onQRCodeRead, which strips line breaks, broadcasts the text
 * under BROADCAST_QRCODE with the EXTRA_QRCODE extra, sets the same intent as the RESULT_OK result
 * and finishes. A caller can therefore receive the text either by broadcast or as an activity
 * result.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.utils.RGBLuminanceSource;
import com.ixsaza.shike.utils.Tips;

import java.io.File;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * 扫描二维码
 */
public class QrcodeActivity extends BaseActivity implements QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener {

    private QRCodeReaderView qrcrv;

    /**
     * Action of the broadcast sent for each decoded code; receivers read the text under
     * EXTRA_QRCODE.
     */
    public static String BROADCAST_QRCODE = "com.ixsaza.shike.QRCODE";

    public static String EXTRA_QRCODE = "Qrcode";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode;
    }

    @Override
    protected void findViews() {
        qrcrv = (QRCodeReaderView) findViewById(R.id.qrcrv);
    }

    @Override
    protected void init() {
        setTitle(R.string.qrcode_title);
    }

    @Override
    protected void setListeners() {
        qrcrv.setOnQRCodeReadListener(this);
        findViewById(R.id.v_choose).setOnClickListener(this);
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // Carriage returns and newlines are removed so a code spanning lines arrives as one line;
        // ab, CR, LF, cd becomes abcd.
        String cleanText = text
                .replaceAll("\r", "")
                .replaceAll("\n", "");


        Intent intent = new Intent(BROADCAST_QRCODE);
        intent.putExtra(EXTRA_QRCODE, cleanText);

        // 广播
        sendBroadcast(intent);

        // The broadcast intent is reused as the result, so a caller that started this activity for
        // a result gets the text under EXTRA_QRCODE too.
        setResult(RESULT_OK, intent);

        finish();

    }

    @Override
    public void cameraNotFound() {

    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_choose) {

            // 从相册选择图片并识别其中的二维码
            TuSdkGeeV1.albumCommponent(this, new TuSdkComponent.TuSdkComponentDelegate() {

                @Override
                public void onComponentFinished(
                        TuSdkResult result,
                        Error error,
                        TuFragment lastFragment) {

                    File file = null;
                    try {

                        // Any exception while loading the picked file or decoding it, including
                        // the reader finding no code, is caught and shown as a not-found tip.
                        file = new File(result.imageSqlInfo.path);

                        RGBLuminanceSource source = new RGBLuminanceSource(BitmapFactory.decodeFile(file.getAbsolutePath()));

                        QRCodeReader reader = new QRCodeReader();

                        // HybridBinarizer converts the luminance to black and white before
                        // QRCodeReader searches it.
                        Result qrResult = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));

                        // Points are passed as null because a picked photo has no camera
                        // coordinates, and onQRCodeRead does not use them.
                        onQRCodeRead(qrResult.getText(), null);

                    } catch (Exception e) {
                        Tips.with(mTvTitle).text("没有找到二维码").show();
                    }
                }
            }).setAutoDismissWhenCompleted(true)
                    .showComponent();

        }

    }
}
