/*
 * A horizontally scrolling strip of fixed-width text items, one of which is marked as selected.
 * Init builds a horizontal LinearLayout inside the scroll view, fills it with one clickable text
 * view per string, activates the starting item and scrolls to it once laid out. Clicks, drag ends
 * and in-range moves from goLeft, goRight and fling all go through setCurrentSelection. That
 * method scrolls to itemWidth times the index, moves the activated state and reports the index to
 * the kItemPickerEvents listener. The two XML constructors do not call Init, so kItems and events
 * stay null until Init runs.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KItemPicker extends HorizontalScrollView {

    /**
     * Static, so every picker shares it. It sets each item's width in pixels, the scroll step per
     * item and the default view width.
     */
    private static int itemWidth = 200;
    private LinearLayout internalWraper;
    private String[] itemNames;
    /**
     * Index into kItems of the item that is currently activated.
     */
    private int currentSelection=0;
    private KItemText[] kItems;
    /**
     * Must be non-null before any selection change, because setCurrentSelection calls it
     * unconditionally.
     */
    kItemPickerEvents events;

    public KItemPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KItemPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KItemPicker(Context c, String[] texts, int selection, kItemPickerEvents initEvents){
        super(c);
        Init(texts, selection, initEvents);
    }

    /**
     * Call at most once per picker: HorizontalScrollView accepts only one direct child, so a
     * second call adding another strip throws.
     */
    public void Init(String[] texts, int selection, kItemPickerEvents initEvents){
        events = initEvents;
        internalWraper = new LinearLayout(getContext());
        internalWraper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        internalWraper.setOrientation(LinearLayout.HORIZONTAL);
        addView(internalWraper);
        // internalWraper must exist before this call, because setItems adds each item to it.
        setItems(texts);
        itemNames = texts;
        // Alpha 0 makes the background fully transparent, so the RGB values have no visible
        // effect.
        setBackgroundColor(Color.argb(0, 44, 44, 44));

        // The view is three items wide by default, for example 200 * 3 = 600 px; carefullySetWidth
        // can replace this.
        setLayoutParams(new LayoutParams(itemWidth*3, LayoutParams.WRAP_CONTENT));

        // snap back to the current item once a drag ends
        OnDragListener dragListener = new OnDragListener(){


            @Override
            public boolean onDrag(View v, DragEvent event) {
                if(event.getAction() == DragEvent.ACTION_DRAG_ENDED){
                    setCurrentSelection(currentSelection);
                }
                return false;
            }

        };
        setOnDragListener(dragListener);

        // Throws if texts is empty or selection is outside the items.
        currentSelection = selection;
        kItems[currentSelection].setActivated(true);
        // scrolled to it once laid out, as the scroll is bounded by the width of the strip
        post(new Runnable() {
            public void run() {
                // For example, selection 2 scrolls to x = 400, which puts item 2 at the left edge.
                scrollTo(itemWidth*currentSelection, 0);
            }
        });
    }


    /**
     * Each item gets a view id equal to its index, so the single click handler can recover the
     * position from v.getId().
     */
    private void setItems(String[] texts) {
        itemNames = texts;
        kItems = new KItemText[texts.length];
        for(int i=0; i< itemNames.length; i++){
            kItems[i]= new KItemText(getContext());
            kItems[i].setText(itemNames[i]);
            kItems[i].setId(i);
            kItems[i].setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    setCurrentSelection(id);
                }
            });


            internalWraper.addView(kItems[i]);
        }

    }

    /**
     * An out-of-range newPos leaves both the scroll and the selection unchanged. It still
     * re-activates the current item and reports the old index. The old item is deactivated before
     * currentSelection is overwritten.
     */
    public void setCurrentSelection(int newPos){
        if(newPos >= 0 && newPos < kItems.length){
            smoothScrollTo(itemWidth*newPos, 0);
            kItems[currentSelection].setActivated(false);
            currentSelection = newPos;
        }

        kItems[currentSelection].setActivated(true);
        events.onItemSelected(currentSelection);
    }


    public static int getItemWidth() {
        return itemWidth;
    }

    public void carefullySetWidth(int w){
        setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
    }

    public int getCurrentSeection(){
        return currentSelection;
    }
    /**
     * On the first item no selection change happens. HorizontalScrollView clamps the negative
     * target to 0, so the strip just glides back to its start.
     */
    public void goLeft(){
        if(currentSelection>0){
            setCurrentSelection(currentSelection-1);
        }
        else{
            smoothScrollTo((-1)*itemWidth, 0);
        }
    }
    public void goRight(){
        if(currentSelection < kItems.length-1){
            setCurrentSelection(currentSelection+1);
        }
        else{
            // Past the last item the target is clamped to the maximum scroll, so the strip settles
            // at its end.
            smoothScrollTo((kItems.length*itemWidth), 0);
        }
    }


    /**
     * Replaces momentum scrolling: each fling moves exactly one item. A positive velocity moves
     * forward; zero or negative moves back.
     */
    @Override
    public void fling(int velocityX){
        if(velocityX > 0){
            goRight();
        }
        else{
            goLeft();
        }
    }

    private class KItemText extends TextView{

        public KItemText(Context context) {
            super(context);
            setGravity(Gravity.LEFT);
            setClickable(true);

            setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            setMaxLines(1);
            setPadding(6, 6, 6, 6);
            setGravity(Gravity.CENTER_VERTICAL);
            setTextColor(Color.WHITE);
            // This comes after setTextAppearance, so it overrides that style's text size with 25
            // dp.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            setBackgroundDrawable(getResources().getDrawable(R.drawable.date_picker_selector));
            setMinHeight(30);
            setWidth(itemWidth);
            // Not focusable, so D-pad focus never lands on a single item; selection comes only
            // from clicks and from calls on the picker.
            setFocusable(false);
        }

    }

    public interface kItemPickerEvents{
        public void onItemSelected(int index);
    }

}
