/*
 * Shows a full-page metering roadblock for a partner service. onFinishInflate looks up the child
 * views, and setService then fills them from the partner's ConfigService: background image,
 * header, period messages and logo. The view records whether it was ever flipped into view, and
 * when detached from the window it submits a partner display usage event. setService writes into
 * the views found in onFinishInflate, so it must come after inflation. The event's method is
 * exitPath, which stays cancel unless setExitPath changes it.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Load;
import flipboard.util.MeterView;
import flipboard.util.MeteringHelper;

public class RoadBlock extends FrameLayout implements FLViewIntf, MeterView {
	private String service;
	private boolean displayed;
	private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;
	private FLMediaView backgroundView;
	private FLStaticTextView messageText;
	private FLStaticTextView limitText;
    private FLTextView headerText;
    public ImageView serviceLogo;

	public RoadBlock(Context context) {
		super(context);
	}

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoadBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the partner config by service id and fills the page from it. The message and limit
     * texts are only replaced when MeteringHelper returns a pattern; otherwise the layout's text
     * stays.
     */
    public void setService(String service) {
        this.service = service;

        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
	    ConfigService partner = FlipboardManager.getConfigService(service);
	    Load.createLoader(getContext()).load(partner.meteringRoadblockBackgroundUrl).into(backgroundView);

	    String headerString = Format.format(getResources().getString(R.string.continue_reading_title), partner.displayName());
	    headerText.setText(headerString);

	    String message = MeteringHelper.getPeriodNamePlural(partner);
	    // The plural pattern gets the per-session maximum twice and then the partner's display
	    // name. The pattern's own placeholders decide which of these appear.
	    if (message != null)
	        messageText.setText(Format.format(message, partner.meteringMaxArticleCountPerSession, partner.meteringMaxArticleCountPerSession, partner.displayName()));

		String limitMessage = MeteringHelper.getPeriodNameSingular(partner);
		if (limitMessage != null)
			limitText.setText(Format.format(limitMessage, partner.meteringMaxArticleCountPerSession));
	    Load.createLoader(getContext()).load(partner.meteringPartnerLogo).into(serviceLogo);
		serviceLogo.setTag(service);
    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		backgroundView = (FLMediaView) findViewById(R.id.background_image);
		messageText = (FLStaticTextView) findViewById(R.id.roadblock_message);
		limitText = (FLStaticTextView) findViewById(R.id.roadblock_limit_notice);

        headerText = (FLTextView) findViewById(R.id.roadblock_header);
		// Underlines the header and tags it with this RoadBlock, so any handler given only the
		// text view can reach the roadblock through its tag.
		headerText.setPaintFlags(headerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		headerText.setTag(this);

		FLTextView alreadySubscribed = (FLTextView) findViewById(R.id.roadblock_already_subscribed);
		alreadySubscribed.setPaintFlags(alreadySubscribed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		alreadySubscribed.setTag(this);
        ButterKnife.bind(this);
    }

	@Override
	public final void setFlipping(boolean flipping) {
		// Latches: the first call with true marks the page as shown, and false never clears it.
		if (flipping) {
			displayed = true;
		}
	}

	@Override
	public void setExitPath(MeteringHelper.ExitPath exitPath) {
		this.exitPath = exitPath;
	}

	@Override
	public MeteringHelper.MeteringViewUsageType getViewType() {
		return MeteringHelper.MeteringViewUsageType.roadblockPage;
	}

	@Override
	public String getService() {
		return service;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The usage event is only sent if the page was flipped into view. Since displayed is never
		// reset, each later detach of the same view sends it again.
		if (displayed) {
			UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner).set(UsageEvent.CommonEventData.target_id, service).
				set(UsageEvent.CommonEventData.display_style, MeteringHelper.MeteringViewUsageType.roadblockPage).
				set(UsageEvent.CommonEventData.method, exitPath).
				submit();
		}
	}
}
