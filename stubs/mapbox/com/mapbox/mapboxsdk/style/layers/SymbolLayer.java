// Stand-in for the map renderer SDK's SymbolLayer: a Layer (see there) that draws its source as
// icons and text. Each getter reads back the property stored under its style name.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Boolean> getIconAllowOverlap() {
        return getPropertyValue("icon-allow-overlap");
    }

    public PropertyValue<String> getIconAnchor() {
        return getPropertyValue("icon-anchor");
    }

    public PropertyValue<Boolean> getIconIgnorePlacement() {
        return getPropertyValue("icon-ignore-placement");
    }

    public PropertyValue<String> getIconImage() {
        return getPropertyValue("icon-image");
    }

    public PropertyValue<Boolean> getIconKeepUpright() {
        return getPropertyValue("icon-keep-upright");
    }

    public PropertyValue<Float[]> getIconOffset() {
        return getPropertyValue("icon-offset");
    }

    public PropertyValue<Float> getIconOpacity() {
        return getPropertyValue("icon-opacity");
    }

    public PropertyValue<Boolean> getIconOptional() {
        return getPropertyValue("icon-optional");
    }

    public PropertyValue<Float> getIconPadding() {
        return getPropertyValue("icon-padding");
    }

    public PropertyValue<String> getIconPitchAlignment() {
        return getPropertyValue("icon-pitch-alignment");
    }

    public PropertyValue<Float> getIconRotate() {
        return getPropertyValue("icon-rotate");
    }

    public PropertyValue<String> getIconRotationAlignment() {
        return getPropertyValue("icon-rotation-alignment");
    }

    public PropertyValue<Float> getIconSize() {
        return getPropertyValue("icon-size");
    }

    public PropertyValue<String> getIconTextFit() {
        return getPropertyValue("icon-text-fit");
    }

    public PropertyValue<Float[]> getIconTextFitPadding() {
        return getPropertyValue("icon-text-fit-padding");
    }

    public PropertyValue<Float[]> getIconTranslate() {
        return getPropertyValue("icon-translate");
    }

    public PropertyValue<String> getIconTranslateAnchor() {
        return getPropertyValue("icon-translate-anchor");
    }

    public PropertyValue<Boolean> getTextAllowOverlap() {
        return getPropertyValue("text-allow-overlap");
    }

    public PropertyValue<String> getTextAnchor() {
        return getPropertyValue("text-anchor");
    }

    /**
     * Typed Integer in this stub; the SDK's getTextColor gives the colour as an rgba string, and
     * getTextColorAsInt gives the int.
     */
    public PropertyValue<Integer> getTextColor() {
        return getPropertyValue("text-color");
    }

    public PropertyValue<String[]> getTextFont() {
        return getPropertyValue("text-font");
    }

    public PropertyValue<Boolean> getTextIgnorePlacement() {
        return getPropertyValue("text-ignore-placement");
    }

    public PropertyValue<String> getTextJustify() {
        return getPropertyValue("text-justify");
    }

    public PropertyValue<Float> getTextLetterSpacing() {
        return getPropertyValue("text-letter-spacing");
    }

    public PropertyValue<Float> getTextLineHeight() {
        return getPropertyValue("text-line-height");
    }

    public PropertyValue<Float> getTextMaxWidth() {
        return getPropertyValue("text-max-width");
    }

    public PropertyValue<Float[]> getTextOffset() {
        return getPropertyValue("text-offset");
    }

    public PropertyValue<Boolean> getTextOptional() {
        return getPropertyValue("text-optional");
    }

    public PropertyValue<Float> getTextPadding() {
        return getPropertyValue("text-padding");
    }

    public PropertyValue<Float> getTextSize() {
        return getPropertyValue("text-size");
    }

    public PropertyValue<String> getTextTransform() {
        return getPropertyValue("text-transform");
    }

    public PropertyValue<Float[]> getTextTranslate() {
        return getPropertyValue("text-translate");
    }

    public PropertyValue<String> getTextTranslateAnchor() {
        return getPropertyValue("text-translate-anchor");
    }

    public PropertyValue<String[]> getTextVariableAnchor() {
        return getPropertyValue("text-variable-anchor");
    }

    public PropertyValue<String[]> getTextWritingMode() {
        return getPropertyValue("text-writing-mode");
    }
}
