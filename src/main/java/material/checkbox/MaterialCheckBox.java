/*
 * A check box that can tint its button with colours derived from the Material theme. The
 * constructor wraps the context in a theme overlay, applies an explicit buttonTint attribute if
 * one is given and records useMaterialThemeColors. onAttachedToWindow then applies the theme tint
 * only when no tint is present. The derived ColorStateList is built once and cached in tintList.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.theme.ThemeAttributes;

public class MaterialCheckBox extends AppCompatCheckBox {

  /**
   * ColorStateList uses the first state set that matches, and a negative id means that state must
   * be absent. Each row pairs with the entry at the same index in the colours array built below.
   */
  private static final int[][] ENABLED_CHECKED_STATES = {
      new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
  };

  private ColorStateList tintList;
  private boolean useMaterialThemeColors;
  private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialCheckBox(Context baseContext, AttributeSet attrs, int defStyleAttr) {
    // super must receive the wrapped context, and getContext() below then returns it, so the
    // attribute lookups see the overlay's values.
    super(MaterialThemeOverlay.wrap(baseContext, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

    Context context = getContext();
    TypedArray a =
            ThemeEnforcement.obtainStyledAttributes(
                    context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);
    // An explicit buttonTint is applied here. onAttachedToWindow then finds a non-null tint and
    // leaves it in place.
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
              this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
    }

    // The default is false, so theme colours apply only when the attribute or
    // setUseMaterialThemeColors asks for them.
    useMaterialThemeColors =
            a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

    // A TypedArray must be recycled once reading is done.
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // The list is built once, so later theme changes do not refresh it.
    if (tintList == null) {

      int[][] states = ENABLED_CHECKED_STATES;
      int[] colors = new int[states.length];

      int controlActivated =
              ThemeAttributes.resolveViewAttr(this, R.attr.colorControlActivated);
      int colorSurface =
              ThemeAttributes.resolveViewAttr(this, R.attr.colorSurface);
      int colorOnSurface =
              ThemeAttributes.resolveViewAttr(this, R.attr.colorOnSurface);

      // The unchecked and disabled colours blend colorSurface with colorOnSurface at ratios 0.54
      // and 0.38. The checked colour blends colorSurface with colorControlActivated at ratio 1.
      int unchecked = ThemeAttributes.blendColors(colorSurface, colorOnSurface, 0.54f);
      int disabled = ThemeAttributes.blendColors(colorSurface, colorOnSurface, 0.38f);

      colors[0] = ThemeAttributes.blendColors(colorSurface, controlActivated, 1f);
      colors[1] = unchecked;
      // Both disabled rows share one colour, so checked and unchecked boxes look the same while
      // disabled.
      colors[2] = disabled;
      colors[3] = disabled;

      tintList = new ColorStateList(states, colors);
    }

    return tintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Theme colours are applied only when requested and no tint is present, so a tint from
    // buttonTint or from an earlier call is kept.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    // Passing false sets the tint to null, which also removes a tint that came from buttonTint.
    CompoundButtonCompat.setButtonTintList(
            this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }
}
