package com.obrolio.layout;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.widgets.GnEditText;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds a view tree from layout XML. Element names: Gn* -> the widgets LayoutInitializer
 * registers, FragmentViewPager -> the pager (kept in LayoutActivity.viewPager), others ->
 * android.widget / android.view classes. Each view's tag is the HashMap of its XML attributes as
 * written; `android:id="@+id/x"` gives the view a generated id, recorded under x in the id table
 * (and in LayoutActivity.screenIds). The children of a FragmentViewPager are registered as root
 * screens in LayoutUtils, static when declared in activity.xml.
 */
public class LayoutParser<T extends Activity> {

    private static final String TAG = LayoutParser.class.getName();
    /**
     * Tried in this order; the first package holding a class of that simple name wins.
     */
    private static final String[] ANDROID_PACKAGES = {"android.widget.", "android.view.", "android.webkit."};

    private final T activity;
    /**
     * Shared by every parse() of this parser, so the same name in two files gets the same id. Kept
     * until release().
     */
    private final Hashtable<String, Integer> ids = new Hashtable<>();

    public LayoutParser(T activity) {
        this.activity = activity;
        LayoutInitializer.init();
    }

    public View parse(String fileName, String xml) {
        return parse(fileName, xml, false);
    }

    /**
     * Returns the root view of the layout, or null when the XML cannot be parsed. The flag is
     * false at every caller and changes nothing.
     */
    public View parse(String fileName, String xml, boolean flag) {
        // Any exception makes the whole layout null: bad XML, an unknown element, a class without
        // a (Context) constructor, children under a non-ViewGroup, or a bad number or colour. Ids
        // and screens added before the failure stay registered.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // attribute names stay as written ("android:id", "gn:..."), declared prefixes or not
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            Deque<View> open = new ArrayDeque<>();
            View root = null;
            // Only start and end tags matter; text and comments are skipped. `open` mirrors the
            // nesting, and each end tag pops the element it closes.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.START_TAG) {
                    HashMap<String, String> attributes = new HashMap<>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // Null only for the first element, which becomes the root. An element that has
                    // children must be a ViewGroup, or this cast throws.
                    ViewGroup parent = (ViewGroup) open.peek();
                    View view = create(parser.getName());
                    // The tag holds the element's own attributes only, not those merged in from
                    // its style.
                    view.setTag(attributes);
                    // Runs before addView, so addView uses the LinearLayout.LayoutParams that
                    // apply() sets.
                    apply(view, withStyle(attributes));
                    if (parent == null) {
                        root = view;
                    } else {
                        parent.addView(view);
                    }
                    if (parent instanceof FragmentViewPager) {
                        // Pages are keyed by id in LayoutUtils. Without this, pages lacking
                        // android:id would all share NO_ID and overwrite each other.
                        if (view.getId() == View.NO_ID) {
                            view.setId(View.generateViewId());
                        }
                        // Only pages declared in activity.xml are marked static.
                        LayoutUtils.addScreen(view, "activity.xml".equals(fileName));
                    }
                    open.push(view);
                }
            }
            // Reached only on success; a failed parse leaves any earlier entry for this file in
            // place.
            LayoutRegistry.register(fileName, root);
            return root;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Cannot parse " + fileName + ": " + e);
            return null;
        }
    }

    public Hashtable<String, Integer> getParseIds() {
        return ids;
    }

    public Hashtable<String, Integer> getIds() {
        return ids;
    }

    public void release() {
        ids.clear();
    }

    private View create(String name) throws Exception {
        // The pager bypasses the registry and reflection. With several pagers, the last one parsed
        // becomes the activity's viewPager.
        if (name.equals("FragmentViewPager")) {
            FragmentViewPager pager = new FragmentViewPager(activity);
            if (activity instanceof LayoutActivity) {
                ((LayoutActivity) activity).viewPager = pager;
            }
            return pager;
        }
        Class<?> type = LayoutInitializer.getWidgetClass(name);
        // A dotted name is a fully qualified class. If it is missing, the ClassNotFoundException
        // ends the parse instead of trying the Android packages.
        if (type == null && name.contains(".")) {
            type = Class.forName(name);
        }
        for (int i = 0; type == null && i < ANDROID_PACKAGES.length; i++) {
            try {
                type = Class.forName(ANDROID_PACKAGES[i] + name);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        if (type == null) {
            throw new ClassNotFoundException("Unknown layout element " + name);
        }
        // Each element class needs a public (Context) constructor. A class that is not a View
        // fails this cast.
        return (View) type.getConstructor(android.content.Context.class).newInstance(activity);
    }

    /**
     * The attributes with those of its `style="@style/x"` added where the element sets none.
     */
    private Map<String, String> withStyle(HashMap<String, String> attributes) {
        String style = attributes.get("style");
        if (style == null) {
            return attributes;
        }
        GnStyle gnStyle = Localizer.getInstance().getStyle(style.replace("@style/", ""));
        if (gnStyle == null) {
            return attributes;
        }
        // Element attributes override style items. Example: style sets android:text="A", element
        // sets "B", result is "B".
        Map<String, String> merged = new HashMap<>(gnStyle.getAttributeValues());
        merged.putAll(attributes);
        return merged;
    }

    private void apply(View view, Map<String, String> attributes) {
        String id = attributes.get("android:id");
        if (id != null) {
            // "@+id/login" and "@id/login" both give "login". A value without '/' is used whole.
            String name = id.substring(id.indexOf('/') + 1);
            Integer viewId = ids.get(name);
            // Reuses an id already handed out, so a later "@id/x" gets the same number as
            // "@+id/x".
            if (viewId == null) {
                viewId = View.generateViewId();
                ids.put(name, viewId);
            }
            view.setId(viewId);
            if (activity instanceof LayoutActivity && ((LayoutActivity) activity).screenIds != null) {
                ((LayoutActivity) activity).screenIds.put(name, viewId);
            }
        }

        // A GnEditText takes its text attributes on its inner EditText.
        TextView textView = view instanceof GnEditText ? ((GnEditText) view).getEditText()
                : view instanceof TextView ? (TextView) view : null;
        if (textView != null) {
            String text = attributes.get("android:text");
            if (text != null) {
                // getString returns unknown text unchanged, so literal text works as well as keys.
                textView.setText(Localizer.getInstance().getString(text));
            }
            String hint = attributes.get("android:hint");
            if (hint != null) {
                textView.setHint(Localizer.getInstance().getString(hint));
            }
            String inputType = attributes.get("android:inputType");
            if (inputType != null) {
                textView.setInputType(inputType(inputType));
            }
        }

        String orientation = attributes.get("android:orientation");
        if (orientation != null && view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation(orientation.equals("vertical") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        String gravity = attributes.get("android:gravity");
        if (gravity != null) {
            // Only TextView and LinearLayout take gravity; other views ignore it.
            if (view instanceof TextView) {
                ((TextView) view).setGravity(gravity(gravity));
            } else if (view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(gravity(gravity));
            }
        }

        String src = attributes.get("android:src");
        if (src != null && view instanceof ImageView) {
            GnDrawable drawable = Localizer.getInstance().getDrawable(src);
            if (drawable != null && drawable.getDrawable() != null) {
                ((ImageView) view).setImageDrawable(drawable.getDrawable());
            }
        }
        String background = attributes.get("android:background");
        if (background != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Anything else
            // throws and fails the whole parse.
            if (background.startsWith("#")) {
                view.setBackgroundColor(Color.parseColor(background));
            } else {
                GnDrawable drawable = Localizer.getInstance().getDrawable(background);
                if (drawable != null && drawable.getDrawable() != null) {
                    view.setBackground(drawable.getDrawable());
                }
            }
        }

        String padding = attributes.get("android:padding");
        if (padding != null) {
            int px = dimension(padding);
            // One value for all four sides; per-side padding attributes are not read.
            view.setPadding(px, px, px, px);
        }
        String visibility = attributes.get("android:visibility");
        if (visibility != null) {
            // Any value other than gone or invisible, including unknown ones, means VISIBLE.
            view.setVisibility(visibility.equals("gone") ? View.GONE
                    : visibility.equals("invisible") ? View.INVISIBLE : View.VISIBLE);
        }

        // Every view gets LinearLayout.LayoutParams, whatever its parent. A missing width or
        // height means wrap_content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dimension(attributes.getOrDefault("android:layout_width", "wrap_content")),
                dimension(attributes.getOrDefault("android:layout_height", "wrap_content")));
        String weight = attributes.get("android:layout_weight");
        if (weight != null) {
            params.weight = Float.parseFloat(weight);
        }
        String layoutGravity = attributes.get("android:layout_gravity");
        if (layoutGravity != null) {
            params.gravity = gravity(layoutGravity);
        }
        String margin = attributes.get("android:layout_margin");
        if (margin != null) {
            int px = dimension(margin);
            // One value for all four margins; per-side margin attributes are not read.
            params.setMargins(px, px, px, px);
        }
        view.setLayoutParams(params);
    }

    /**
     * match_parent/fill_parent, wrap_content, or a size in dp/dip, sp or px (plain numbers: px).
     */
    private int dimension(String value) {
        switch (value) {
            case "match_parent":
            case "fill_parent":
                return ViewGroup.LayoutParams.MATCH_PARENT;
            case "wrap_content":
                return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        int unit = TypedValue.COMPLEX_UNIT_PX;
        String number = value;
        // "8dip" strips 3 characters and "8dp" strips 2.
        if (value.endsWith("dip") || value.endsWith("dp")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
            number = value.substring(0, value.length() - (value.endsWith("dip") ? 3 : 2));
        } else if (value.endsWith("sp") || value.endsWith("px")) {
            unit = value.endsWith("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
            number = value.substring(0, value.length() - 2);
        }
        // Examples: "16dp" at density 2.0 gives 32 px. A plain "12" gives 12 px. The int cast
        // truncates, so "1.5px" gives 1. An unknown unit such as "10in" makes parseFloat throw.
        return (int) TypedValue.applyDimension(unit, Float.parseFloat(number),
                activity.getResources().getDisplayMetrics());
    }

    private static int gravity(String value) {
        int gravity = Gravity.NO_GRAVITY;
        // Parts are OR'ed together: "center_vertical|end" gives CENTER_VERTICAL | END. Unknown
        // parts are ignored; if none are known, the result is NO_GRAVITY.
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "center": gravity |= Gravity.CENTER; break;
                case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                // left and right map to the relative START and END.
                case "left": case "start": gravity |= Gravity.START; break;
                case "right": case "end": gravity |= Gravity.END; break;
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
            }
        }
        return gravity;
    }

    private static int inputType(String value) {
        int type = 0;
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "text": type |= InputType.TYPE_CLASS_TEXT; break;
                case "textPassword": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
                case "textEmailAddress": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
                case "textMultiLine": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE; break;
                case "number": type |= InputType.TYPE_CLASS_NUMBER; break;
                case "phone": type |= InputType.TYPE_CLASS_PHONE; break;
            }
        }
        // If no part is known, the field falls back to plain text.
        return type == 0 ? InputType.TYPE_CLASS_TEXT : type;
    }
}
