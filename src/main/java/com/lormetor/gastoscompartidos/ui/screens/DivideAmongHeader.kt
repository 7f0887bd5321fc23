/*
 * Draws the "divide among" header: a bold title on the left, a text button on the right that
 * either fills the shared selection with every friend's id or clears it, and a thin divider below.
 * The selected ids and the friend list are both snapshot state, so the button label changes
 * whenever either of them changes.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

internal class DivideAmongHeader(
    private val selectedParticipants: SnapshotStateList<Long>,
    private val friends: State<List<FriendEntity>>,
) {
    /**
     * Reading friends.value during composition subscribes this header, so the label is recomputed
     * when the friend list loads or changes.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(modifier = Modifier.padding(top = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.divide_among),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The all-selected check compares sizes only: 3 friends with 3 selected ids gives
                // true. An empty friend list always gives false, so the button then reads select
                // all and adds nothing.
                val allSelected = selectedParticipants.size == friends.value.size &&
                    friends.value.isNotEmpty()
                val selectAllLabel = stringResource(
                    if (allSelected) R.string.deselect_all else R.string.select_all,
                )
                TextButton(
                    onClick = {
                        if (allSelected) {
                            selectedParticipants.clear()
                        } else {
                            // Clearing first keeps each id present once. With 2 of 3 friends
                            // already selected, addAll alone would leave 5 entries, and the size
                            // check would no longer match 3.
                            selectedParticipants.clear()
                            selectedParticipants.addAll(friends.value.map { it.id })
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text(selectAllLabel)
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 4.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
