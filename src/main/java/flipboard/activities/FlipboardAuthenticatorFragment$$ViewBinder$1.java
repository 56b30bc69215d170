package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentIntegrator$1;

import java.util.Collection;

class FlipboardAuthenticatorFragment$$ViewBinder$1 extends DebouncingOnClickListener {
    final /* synthetic */ FlipboardAuthenticatorFragment$$ViewBinder this$0;
    final /* synthetic */ FlipboardAuthenticatorFragment val$target;

    FlipboardAuthenticatorFragment$$ViewBinder$1(FlipboardAuthenticatorFragment$$ViewBinder this$0, FlipboardAuthenticatorFragment val$target) {
        this.this$0 = this$0;
        this.val$target = val$target;
    }

    @Override
    public final void doClick(View view) {
        FlipboardAuthenticatorFragment fragment = this.val$target;
        IntentIntegrator integrator = new IntentIntegrator(fragment.j());
        Collection<String> codeTypes = IntentIntegrator.e;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory("android.intent.category.DEFAULT");
        if (codeTypes != null) {
            StringBuilder joined = new StringBuilder();
            for (String codeType : codeTypes) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(codeType);
            }
            intent.putExtra("SCAN_FORMATS", joined.toString());
        }
        String targetPackage = integrator.a(intent);
        if (targetPackage == null) {
            // no scanner app installed: offer to get one
            AlertDialog.Builder builder = new AlertDialog.Builder(integrator.h);
            builder.setTitle(integrator.j);
            builder.setMessage(integrator.k);
            builder.setPositiveButton(integrator.l, new IntentIntegrator$1(integrator));
            builder.setNegativeButton(integrator.m, null);
            builder.setCancelable(true);
            builder.show();
        } else {
            intent.setPackage(targetPackage);
            intent.addFlags(67108864);
            intent.addFlags(524288);
            integrator.b(intent);
            if (integrator.i == null) {
                integrator.h.startActivityForResult(intent, 49374);
            } else {
                integrator.i.startActivityForResult(intent, 49374);
            }
        }
    }
}
