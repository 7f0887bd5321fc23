/*
 * Shows a full-width card that either previews an attached image or prompts the user to attach
 * one. Tapping the card, or the "change" chip over the preview, only sets the shared dialog flag
 * to true. Whoever observes that flag must show the dialog and reset it afterwards. All three
 * state holders belong to the caller, so the caller sees the flag write, and changes to either
 * image state recompose this card.
 */
package com.lormetor.gastoscompartidos.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lormetor.gastoscompartidos.R

/**
 * The image states are only read here. showImageSourceDialog is only ever written, and only with
 * true, so tapping twice before the caller resets it changes nothing.
 */
class AttachTicketItem(
    private val showImageSourceDialog: MutableState<Boolean>,
    private val imageUri: MutableState<Uri?>,
    private val existingImagePath: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedCard(
            onClick = {
                showImageSourceDialog.value =
                    true
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // A newly picked image takes precedence over the one already stored
            val displayImage = imageUri.value ?: existingImagePath.value
            // When nothing new was picked and no stored path exists, both values are null and the
            // placeholder branch renders instead.
            if (displayImage != null) {
                Box {
                    // The model can be a Uri or a path String, and Coil's AsyncImage accepts
                    // either. Crop fills the full-width, 200dp-tall box and trims whatever does
                    // not match its aspect ratio.
                    AsyncImage(
                        model = displayImage,
                        contentDescription = stringResource(R.string.attach_ticket),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // The chip is drawn over the image's top-end corner at 0.8 alpha so the
                    // picture stays partly visible. Its click has the same effect as the card's
                    // click, so tapping it directly also opens the dialog.
                    Surface(
                        onClick = {
                            showImageSourceDialog.value =
                                true
                        },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.8f)
                    ) {
                        Text(
                            stringResource(R.string.change),
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(
                                horizontal = 12.dp,
                                vertical = 6.dp
                            ),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
            } else {
                // The placeholder shown when there is no image uses 24dp padding and centres its
                // content horizontally.
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has a null content description because the text below carries the
                    // same attach label for accessibility.
                    Icon(
                        imageVector = Icons.Default.AddAPhoto,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.attach_ticket),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
