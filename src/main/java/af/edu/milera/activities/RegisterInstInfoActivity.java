/*
 * Shows a static information screen with a confirm button that closes it and a button that opens a
 * WhatsApp chat link through a VIEW intent. Views are looked up through findViewCached, which
 * keeps each found view in a map keyed by id.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.textview.MaterialTextView;

import app.shared.core.ViewIds;
import milera.ui.base.BaseLanguageActivity;

import java.util.HashMap;

public final class RegisterInstInfoActivity extends BaseLanguageActivity {
    /**
     * Created on the first lookup; it maps view ids to the views found for them.
     */
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register_inst_info);
        PrefManager.getInstance(this);
        ((MaterialTextView) this.findViewCached(ViewIds.mtvConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        ((ImageView) this.findViewCached(ViewIds.callWhatsApp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The link opens in whichever app handles VIEW for it, and startActivity throws
                // ActivityNotFoundException if no app does.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://wa.me/15550100123"));
                startActivity(intent);
            }
        });
    }

    /**
     * Searches the layout only on a cache miss and returns the stored view afterwards. A null
     * result is stored too, but because a null from the map counts as a miss, the next call
     * searches again.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
