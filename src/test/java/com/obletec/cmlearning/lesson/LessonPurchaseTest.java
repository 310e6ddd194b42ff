/*
 * Drives buying a lesson through the real screens against the stub servers: the lesson detail
 * starts the purchase screen for a result, the purchase screen starts the pay screen, and the pay
 * screen gets a verify code and submits the payment. Each screen is built by Robolectric from the
 * intent the previous one started. The test hands results back up the chain with receiveResult.
 * The stub's billing switch decides whether a payment is refused or confirmed. The second test
 * goes from the purchase screen to binding another pay phone, then checks that resuming the
 * purchase screen shows the new phone.
 */
package com.obletec.cmlearning.lesson;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.ui.PayActivity;
import com.obletec.cmlearning.ui.PurchaseLessonActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.setting.BindPayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: buying a lesson and the pay phone, through the screens against the stub servers. Only
 * the test's own StubServer.setBillingPaid(true) makes a payment go through.
 */
public class LessonPurchaseTest extends LessonTestCase {

    @Test
    public void orderAndPayUnpaidChangesNothingPaidLessonShowsBoughtAndPlays() throws Exception {
        // The purchase and pay screens show the logged-in account's phone as the pay phone, so the
        // login must come first.
        loginAs("13800000001", "123456");
        CMPreferenceManager.getInstance().setAllow2GVideo(true);
        // Every media source reports a 600000 ms duration and no preparation delay, so
        // Robolectric's MediaPlayer can prepare lesson videos when a chapter is played at the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        LessonDetailActivity detail = open("3001").get();
        detail.findViewById(R.id.btn_purchase).performClick();
        // started skips any other activities the detail started and returns the purchase request.
        // Its request code must be the purchase screen's own constant.
        ShadowActivity.IntentForResult order = started(detail, PurchaseLessonActivity.class);
        assertEquals(PurchaseLessonActivity.RESULT_CODE_PURCHASE_LESSON, order.requestCode);
        // Built from the captured intent, so the purchase screen gets whatever extras the detail
        // put in it.
        PurchaseLessonActivity purchase = Robolectric.buildActivity(PurchaseLessonActivity.class, order.intent).setup().get();
        // The message prints every visible text, so a failure shows what the screen held instead
        // of the expected name, price and pay phone.
        assertTrue(texts(purchase).toString(), texts(purchase).containsAll(
                List.of("雅思英语听力精讲", "19.90元", "支付手机号：13800000001")));

        purchase.findViewById(R.id.btn_purchase).performClick();
        ShadowActivity.IntentForResult payment = started(purchase, PayActivity.class);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payment.intent).setup().get();
        assertTrue(texts(pay).containsAll(List.of("13800000001", "19.90元")));
        TextView getCode = pay.findViewById(R.id.tv_get_verify_code);
        // The countdown runs on its own timer, so the regex accepts any of 50 to 59 seconds left
        // rather than one exact value.
        getCode.performClick();
        // A 60 s countdown, ticking on its own timer: catch it in its first seconds.
        waitFor(() -> getCode.getText().toString().matches("5\\d秒后重新获取"));
        // While the countdown runs, a second code request must not be possible.
        assertFalse(getCode.isClickable());
        ((TextView) pay.findViewById(R.id.et_verification)).setText(StubServer.verifyCode("13800000001"));

        // Billing is not yet confirmed on the stub, so this payment is refused. The refusal
        // arrives asynchronously, hence the wait on the toast.
        pay.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "支付未成功：计费系统未确认扣费".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        // A freshly opened detail reads the lesson's state again, so a visible purchase button
        // proves the refused payment recorded nothing.
        assertEquals(View.VISIBLE, open("3001").get().findViewById(R.id.btn_purchase).getVisibility());

        // Only this switch makes the stub confirm the charge; the same entered code is submitted
        // again.
        StubServer.setBillingPaid(true);
        pay.findViewById(R.id.btn_pay).performClick();
        waitFor(pay::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Results are not passed between separately built activities. The pay result is handed to
        // the purchase screen against the same request intent it recorded.
        shadowOf(purchase).receiveResult(payment.intent, Activity.RESULT_OK, null);
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // The purchase result reaches the detail the same way, after which the detail must reload
        // the lesson as bought.
        shadowOf(detail).receiveResult(order.intent, Activity.RESULT_OK, null);

        TextView start = detail.findViewById(R.id.btn_start);
        assertEquals(View.GONE, detail.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        // The joined texts must list each chapter's name, duration and bought mark next to each
        // other.
        waitFor(() -> texts(detail).toString().contains("场景词汇, 时长：14:05, 已购买, 真题精练, 时长：20:10, 已购买"));
        clickChapter(detail, "真题精练");
        // A chapter counts as current when its name is drawn in the primary colour. The start
        // button reads 学习中 only once that chapter is playing.
        waitFor(() -> "真题精练".equals(currentChapter(detail)) && "学习中".contentEquals(start.getText()));
    }

    @Test
    public void bindAnotherPayPhoneFromThePurchaseScreen() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        detail.findViewById(R.id.btn_purchase).performClick();
        // The controller is kept, not just the activity, so the test can pause and resume the
        // purchase screen at the end.
        ActivityController<PurchaseLessonActivity> purchase = Robolectric.buildActivity(PurchaseLessonActivity.class,
                started(detail, PurchaseLessonActivity.class).intent).setup();
        purchase.get().findViewById(R.id.tv_bind_another_phone).performClick();
        BindPayActivity bind = Robolectric.buildActivity(BindPayActivity.class,
                started(purchase.get(), BindPayActivity.class).intent).setup().get();
        TextView phone = bind.findViewById(R.id.et_username);
        TextView code = bind.findViewById(R.id.et_verification);
        View bindButton = bind.findViewById(R.id.btn_bind);

        // With an empty phone, the toast is read right after the click without waiting, so this
        // check runs locally before any request.
        bindButton.performClick();
        assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000009");
        bindButton.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.tv_get_verify_code).performClick();
        // Sending the code goes through the stub asynchronously, so the toast naming the new phone
        // is waited for.
        waitFor(() -> "验证码已发送至13900000009".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(StubServer.verifyCode("13900000009"));
        bindButton.performClick();
        waitFor(bind::isFinishing);
        assertEquals("支付手机号绑定成功", ShadowToast.getTextOfLatestToast());

        // No result is handed back from the bind screen, so the new pay phone can only appear
        // through the purchase screen re-reading it on resume.
        purchase.pause().resume();
        assertTrue(texts(purchase.get()).contains("支付手机号：13900000009"));
    }
}
