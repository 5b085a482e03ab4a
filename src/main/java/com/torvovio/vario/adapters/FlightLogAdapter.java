/*
 * Lists flights between a header row and a footer row, showing each flight's start time and either
 * its name or an in-flight label. A flight with no end time is treated as still in flight and gets
 * the in-flight dot, colours and label. isEnabled makes such a flight unselectable, along with the
 * header and footer. The three view types keep recycled rows paired with a matching ViewHolder.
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
import com.torvovio.vario.flights.FlightDetails;

import java.util.List;

public class FlightLogAdapter extends ArrayAdapter<FlightDetails>
{
	/* Member fields	*/
	private final Context context;
	
	/* Our view holder	*/
	static class ViewHolder
	{
		/**
		 * Only flight rows fill these fields; header and footer holders stay empty.
		 */
		ImageView flightDot;
		TextView startTime;
		TextView name;
	};
	
	public FlightLogAdapter( Context context, int textViewResourceId, List<FlightDetails> objects )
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
		
		if ( convertView == null )
		{
			holder = new ViewHolder();
			
			/* Build the row view	*/
			if ( position == 0 )
				convertView = inflater.inflate( R.layout.flight_row_header, null );
			else if ( position == this.getCount() - 1 )
				convertView = inflater.inflate( R.layout.flight_row_footer, null );
			else
			{
				convertView = inflater.inflate( R.layout.flight_row, null );
				
				holder.flightDot = (ImageView) convertView.findViewById( R.id.flight_dot );
				holder.startTime = (TextView) convertView.findViewById( R.id.start_time );
				holder.name = (TextView) convertView.findViewById( R.id.name );
			}
			
			/* Set the tag for reuse	*/
			convertView.setTag( holder );
		}
		else
		{
			/* Retrieve the holder	*/
			holder = (ViewHolder) convertView.getTag();
		}
		
		/* Retrieve the contents of the view	*/
		if ( position > 0 && position < this.getCount() - 1 )
		{
			// Only positions strictly between the header and footer are bound; with 4 items,
			// positions 1 and 2 show flights, and the first and last data items are never
			// displayed.
			final FlightDetails details = this.getItem( position );
			
			/* Set start time	*/
			holder.startTime.setText( details.getStartTime().toString( "d MMMM yyyy, hh:mm a" ) );
			
			// Both branches set the dot, both colours and the name text, because a recycled row
			// may come from either state and would otherwise keep that state's look.
			if ( details.getEndTime() == null )
			{
				/* In flight entry	*/
				holder.flightDot.setImageResource( R.drawable.flight_dot_in_flight );
				holder.startTime.setTextColor( context.getResources().getColor( R.color.flight_log_in_flight ) );
				holder.name.setTextColor( context.getResources().getColor( R.color.flight_log_in_flight ) );
				holder.name.setText( R.string.flight_in_flight );
			}
			else
			{
				/* Regular entry	*/
				holder.flightDot.setImageResource( R.drawable.flight_dot_regular );
				holder.startTime.setTextColor( context.getResources().getColor( R.color.flight_log_regular ) );
				holder.name.setTextColor( context.getResources().getColor( R.color.flight_log_regular ) );
				holder.name.setText( details.getName() );
			}
		}
		
		return convertView;
	}
	
	/**
	 * A null end time is the same in-flight test getView uses, so rows drawn as in flight are
	 * exactly the ones that cannot be tapped.
	 */
	@Override
	public boolean isEnabled( int position )
	{
		/* Header, footer and in-flight rows cannot be selected	*/
		if ( position == 0 || position == this.getCount() - 1 )
			return false;
		else
			return( this.getItem( position ).getEndTime() != null );
	}
	
	/**
	 * Same mapping as getView's layout choice: 0 for the header, 2 for the footer, 1 for flight
	 * rows.
	 */
	@Override
	public int getItemViewType(int position)
	{	return ( position == 0 ? 0 : ( position == this.getCount() - 1 ? 2 : 1 ) ); }

	@Override
	public int getViewTypeCount()
	{	return 3; }
}
