/*
 * A tappable home-screen tile that inflates its own layout and opens ContactActivity when tapped.
 * createCustomTile builds one through the Context-only constructor and sizes it to the grid cells
 * given by the tile summary. It wraps the result in a TileViewModel, or returns null when anything
 * fails.
 */
package com.dornevik.eventapp.homescreen.cards.customcards.UtrechtMarathon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.homescreen.TileViewModel;

import java.lang.reflect.Constructor;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;

public class UtrechtMarathonCard extends FrameLayout
{
    @SuppressWarnings("UnusedDeclaration")
    public UtrechtMarathonCard(Context context)
    {
        super(context);
        init(context);
    }


    @SuppressWarnings("UnusedDeclaration")
    public UtrechtMarathonCard(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    @SuppressWarnings("UnusedDeclaration")
    public UtrechtMarathonCard(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end here, so the layout and the click handler are set up whether the
     * view is created in code or from XML.
     */
    private void init(Context context)
    {
        // Inflates into this FrameLayout, so the layout's views become children of the tile
        // itself.
        inflate(getContext(), R.layout.tile_utrecht_marathon, this);

        {

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent contactActivity = new Intent(getContext(), ContactActivity.class);
                    context.startActivity(contactActivity);
                }
            });
        }


    }


    /**
     * Width covers ColumnSpan columns of the screen width minus 8dp. For example, size.x 1080px, 4
     * columns, span 2 and density 2 give (1080/4)*2 - 16 = 524px. Height is a fixed dp value from
     * a resource, whatever RowSpan is. Any exception from reflection or layout is swallowed and
     * yields null, so callers must handle a null tile.
     */
    public static TileViewModel createCustomTile(Context context, EventConfigurationModel.EventTileSummary eventTileSummary, GridLayout grid, Point size)
    {
        FrameLayout view;

        try
        {
            // Reflection looks up the constructor taking a single Context, so that constructor
            // must stay public.
            Constructor<?> ctor = UtrechtMarathonCard.class.getConstructor(new Class[]
                    {Context.class});
            view = (FrameLayout) ctor.newInstance(new Object[]
                    {context});

            GridLayout.Spec rowSpec = GridLayout.spec(eventTileSummary.RowStart, eventTileSummary.RowSpan, GridLayout.FILL);
            GridLayout.Spec colSpec = GridLayout.spec(eventTileSummary.ColumnStart, eventTileSummary.ColumnSpan, GridLayout.FILL);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, colSpec);

            layoutParams.width = (size.x / grid.getColumnCount()) * eventTileSummary.ColumnSpan - DpConverter.dpToPx(8);
            int tileMargin = DpConverter.dpToPx(2);
            layoutParams.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
            layoutParams.height = DpConverter.dpToPx(context.getResources().getInteger(R.integer.tile_sizemode_mini_height));

            // A freshly created view has no parent, so this normally passes; a view that already
            // had a parent would end in null.
            if (view.getParent() == null)
            {
                return new TileViewModel(view, layoutParams);
            }
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
