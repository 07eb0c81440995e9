package kr.obvedor.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private static final long NOW = 1_765_000_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void snapshotCleansTextAndCutsItByCodePoints() {
        String star = "\uD83C\uDF1F";
        WidgetSnapshot snapshot = WidgetSnapshot.create(
                "\t오늘의\u00A0\u0007 학습\n", star.repeat(200), "풀기", "today", NOW, NOW);
        assertEquals("오늘의 학습", snapshot.heading);
        assertEquals(star.repeat(159) + "…", snapshot.detail);
        assertEquals("", WidgetSnapshot.create("a", " \n ", "b", "today", NOW, NOW).detail);
        assertThrows(IllegalArgumentException.class,
                () -> WidgetSnapshot.create(" \n", "", "b", "today", NOW, NOW));
        assertThrows(IllegalArgumentException.class,
                () -> WidgetSnapshot.create("a", null, "b", "today", NOW, NOW));
    }

    @Test
    public void snapshotAcceptsOnlyKnownDestinationsAndPastTimes() {
        assertEquals("resume",
                WidgetSnapshot.create("a", "", "b", "resume", NOW + 300_000, NOW).destination);
        for (Object[] bad : new Object[][] {
                {"home", NOW}, {null, NOW}, {"today", 0L}, {"today", NOW + 300_001}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> WidgetSnapshot.create("a", "", "b", (String) bad[0], (Long) bad[1], NOW));
        }
    }

    @Test
    public void storedSnapshotThatNoLongerParsesReadsAsNone() {
        String[] stored = {
            "not json",
            "{\"heading\":\"a\",\"detail\":\"\",\"actionLabel\":\"b\",\"destination\":\"home\",\"updatedAt\":1}",
            "{\"heading\":\"a\",\"detail\":\"\",\"actionLabel\":\"b\",\"destination\":\"today\"}"
        };
        for (String raw : stored) {
            context.getSharedPreferences(WidgetSnapshotStore.PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString("snapshot", raw).commit();
            assertNull(new WidgetSnapshotStore(context).read());
        }
    }

    private View draw(boolean compactHeight, float fontScale) {
        RuntimeEnvironment.setFontScale(fontScale);
        WidgetSnapshot snapshot =
                WidgetSnapshot.create("분수", "10문제", "이어서", "resume", NOW, NOW + 1);
        return LearningWidgetProvider.buildViews(context, 7, snapshot, compactHeight)
                .apply(context, new FrameLayout(context));
    }

    @Test
    public void compactAndLargeFontFormsDropDetailBrandAndArrow() {
        View tall = draw(false, 1f);
        assertEquals(View.VISIBLE, tall.findViewById(R.id.widget_detail).getVisibility());
        assertEquals(2, ((TextView) tall.findViewById(R.id.widget_heading)).getMaxLines());

        View compact = draw(true, 1.3f);
        assertEquals(View.GONE, compact.findViewById(R.id.widget_detail).getVisibility());
        assertEquals(View.GONE, compact.findViewById(R.id.widget_brand_row).getVisibility());
        assertEquals(1, ((TextView) compact.findViewById(R.id.widget_heading)).getMaxLines());
        assertEquals("이어서  →", LearningWidgetTest.text(compact, R.id.widget_action));

        View largeFont = draw(true, 2f);
        assertEquals("이어서", LearningWidgetTest.text(largeFont, R.id.widget_action));
        assertEquals(
                new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date(NOW)) + " 저장",
                LearningWidgetTest.text(largeFont, R.id.widget_updated));
        assertEquals("이어서, 앱에서 열기",
                largeFont.findViewById(R.id.widget_action).getContentDescription());
    }
}
