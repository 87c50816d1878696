/*
 * RecyclerView adapter that shows a list of sections back to back: an optional promo section, then
 * a header and a footer. A global position is mapped to its section, and to a position inside that
 * section, by walking the sections in order and adding up their item counts. Every section
 * receives the same `SummaryStats` model, and `updateModel` pushes a new one and redraws
 * everything. Holders are created by the first section whose view type matches, so sections that
 * share a view type would all get the first one's holders.
 */
package daltevel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactsSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private Context context;
	private List<Section> sections = new ArrayList<>();
	private SummaryStats model;

	public ContactsSectionAdapter(Context context, SummaryStats model)
	{
		this.context = context;

		// The order in which sections are added fixes their order on screen; the promo section
		// comes first only when the feature is enabled.
		if (Features.isPromoSectionEnabled())
			sections.add(new PromoSection(context));

		sections.add(new HeaderSection(context));
		sections.add(new FooterSection(context));

		setModel(model);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The owning section supplies the view type for each position.
		return findSection(position).getViewType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		for (Section section : sections)
		{
			if (section.getViewType() == viewType)
				return section.onCreateViewHolder(parent);
		}
		// Null when no section reports the requested view type.
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		Section section = findSection(position);
		// The section binds using its own position, for example 0 for its first row.
		if (section != null)
			section.onBindViewHolder(holder, toLocalPosition(position));
	}

	@Override
	public int getItemCount()
	{
		int count = 0;
		// The total is the sum of every section's count, which is the range the position mapping
		// covers.
		for (Section section : sections)
			count += section.getItemCount();
		return count;
	}

	private void setModel(SummaryStats model)
	{
		this.model = model;
		for (Section section : sections)
			section.setData(model);
	}

	public void updateModel(SummaryStats model)
	{
		setModel(model);
		// A full data-set change is signalled because section counts may differ with the new
		// model.
		notifyDataSetChanged();
	}

	/**
	 * Encuentra la sección que corresponde a una posición en la lista.
	 */
	private Section findSection(int position)
	{
		// For example, with counts promo 1, header 1 and footer 2, position 2 passes the first two
		// sections (offset 2) and lands in the footer.
		int offset = 0;
		for (Section section : sections)
		{
			int count = section.getItemCount();
			if (position < offset + count)
			{
				return section;
			}
			offset += count;
		}
		// Null for positions past the last section.
		return null;
	}

	public void animateCharts()
	{
		for (Section section : sections)
		{
			// Only promo sections take part in chart animation.
			if (section instanceof PromoSection)
				((PromoSection) section).animateCharts();
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
	{
		super.onViewAttachedToWindow(holder);
		// Every section is told about every attach and detach, whichever section the holder
		// belongs to.
		for (Section section : sections)
			section.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
	{
		super.onViewDetachedFromWindow(holder);
		for (Section section : sections)
			section.onViewDetachedFromWindow(holder);
	}

	/**
	 * Calcula la posición relativa a la sección a partir de la posición en la lista
	 */
	private int toLocalPosition(int position)
	{
		int offset = 0;
		for (Section section : sections)
		{
			int count = section.getItemCount();
			if (position < offset + count)
			{
				// Continuing the example, position 2 minus offset 2 gives local position 0 in the
				// footer.
				return position - offset;
			}
			offset += count;
		}
		// -1 for positions past the last section.
		return -1;
	}
}
