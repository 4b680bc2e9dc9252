/*
 * Binds a list of ChmTopic to single-line text rows. updateData swaps the whole list and redraws
 * every row, and a tap reports the bound topic through onClick.
 */
package com.gallabex.muban.page1

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** One row a topic, showing its title; a tap hands the topic to onClick. */
class TopicsAdapter(
    private var topics: List<ChmTopic>,
    private val onClick: (ChmTopic) -> Unit
) : RecyclerView.Adapter<TopicsAdapter.ViewHolder>() {

    class ViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    /**
     * The root of simple_list_item_1 is a single TextView, which the cast relies on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val topic = topics[position]
        holder.titleView.text = topic.title
        /**
         * The listener is reset on every bind, so a recycled row reports its current topic rather
         * than the one it showed before.
         */
        holder.titleView.setOnClickListener { onClick(topic) }
    }

    override fun getItemCount() = topics.size

    fun updateData(topics: List<ChmTopic>) {
        this.topics = topics
        notifyDataSetChanged()
    }
}
