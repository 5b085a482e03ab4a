/*
 * Renders a flight's journal as a list. The first item is a header showing the flight's date and
 * name, the last item is a footer, and the items in between are timestamped entries drawn on a
 * timeline. getItemViewType and getViewTypeCount split rows into these three kinds, so the list
 * recycles a view only into the same kind. That keeps each ViewHolder's filled fields matching the
 * layout it was built from. No row can be selected.
 */
package com.torvovio.vario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvovio.vario.R;
import com.torvovio.vario.fragments.JournalEntryData;

import java.util.List;

public class FlightJournalAdapter extends ArrayAdapter<JournalEntryData>
{
	/* Member fields	*/
	private final Context context;
	
	/* Our view holder	*/
	static class ViewHolder
	{
		/**
		 * Only the fields for the row's own layout are set: date and name for the header, the
		 * other four for entry rows, and none for the footer.
		 */
		TextView date;
		TextView name;
		TextView time;
		TextView entry;
		ImageView circle;
		ImageView line;
	};
	
	public FlightJournalAdapter( Context context, int textViewResourceId, List<JournalEntryData> objects )
	{
		/* Call the base class	*/
		super( context, textViewResourceId, objects );
		
		/* Remember our context	*/
		this.context = context;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{		
		/* Get an inflater	*/
		LayoutInflater inflater = LayoutInflater.from( this.context );
		
		/* Build a new view if we have to	*/
		ViewHolder holder;
		
		// Header and footer are chosen by position against getCount(), so the first and last data
		// items occupy those slots rather than being shown as entries.
		if ( convertView == null )
		{
			holder = new ViewHolder();
			
			/* Build the row view	*/
			if ( position == 0 )
			{
				convertView = inflater.inflate( R.layout.flight_journal_header, null );
				
				holder.date = (TextView) convertView.findViewById( R.id.date );
				holder.name = (TextView) convertView.findViewById( R.id.name );
			}
			else if ( position == this.getCount() - 1 )
			{
				convertView = inflater.inflate( R.layout.flight_journal_footer, null );
			}
			else
			{
				convertView = inflater.inflate( R.layout.flight_journal_row, null );
				
				holder.time = (TextView) convertView.findViewById( R.id.time );
				holder.entry = (TextView) convertView.findViewById( R.id.entry );
				holder.circle = (ImageView) convertView.findViewById( R.id.circle );
				holder.line = (ImageView) convertView.findViewById( R.id.line );
			}
			
			/* Set the tag for reuse	*/
			convertView.setTag( holder );
		}
		else
		{
			/* Retrieve the holder	*/
			holder = (ViewHolder) convertView.getTag();
		}
		
		/* Retrieve the item	*/
		JournalEntryData data = this.getItem( position );
		
		// With 5 items, position 0 is the header, positions 1 to 3 are entries with position 3
		// drawing flight_line_bottom, and position 4 is the footer, whose data is never read.
		if ( position == 0 )
		{
			/* Update title	*/
			holder.date.setText( data.dateTime.toString( "d MMMM yyyy" ) );
			holder.name.setText( data.flightName );
		}
		else if ( position != this.getCount() - 1 )
		{
			/* Update time stamp	*/
			holder.time.setText( data.dateTime.toString( "h:mm a" ) );
			
			/* Update entry	*/
			holder.entry.setText( data.entry );
			
			/* Line, may be at end of list	*/
			if ( position == getCount() - 2 )
				holder.line.setImageResource( R.drawable.flight_line_bottom );
			else
				holder.line.setImageResource( R.drawable.flight_line );
			
			/* Circle image, based upon type	*/
			switch ( data.type )
			{
				case Landing:
					holder.circle.setImageResource( R.drawable.flight_landing );
					break;
					
				case MaxAltitude:
					holder.circle.setImageResource( R.drawable.flight_max_altitude );
					break;
					
				case MaxLift:
					holder.circle.setImageResource( R.drawable.flight_max_lift );
					break;
					
				case MaxSink:
					holder.circle.setImageResource( R.drawable.flight_max_sink );
					break;
					
				case Takeoff:
					holder.circle.setImageResource( R.drawable.flight_takeoff );
					break;
			}
		}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled( int position )
	{
		/* We never allow selection by the user	*/
		return false;
	}
	
	@Override
	public int getItemViewType( int position )
	{
		// Returns 0 for the header, 2 for the footer and 1 otherwise; with a single item, position
		// 0 counts as the header. The values must stay below getViewTypeCount() and agree with the
		// layout choice in getView.
		return ( position == 0 ? 0 : ( position == this.getCount() - 1 ? 2 : 1 ) );
	}

	@Override
	public int getViewTypeCount()
	{	return 3; }
}
