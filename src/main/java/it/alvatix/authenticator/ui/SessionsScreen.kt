/*
 * Shows the sessions tab. It lists pending approval requests first, then a history of past approve
 * and deny decisions, or a centered placeholder when both lists are empty. SessionsTab chooses the
 * layout and hands each request to PendingCard, whose tap forwards that request to onReview. Each
 * record goes to HistoryCard, and the history header's clear action calls onClearHistory. Both
 * cards turn an age in seconds into text through relativeTime, which rounds down to whole minutes,
 * hours or days.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R
import it.alvatix.authenticator.approval.ApprovalRequest
import it.alvatix.authenticator.approval.SessionRecord

/* ── Sessions tab ─────────────────────────────────────────────────────────── */

@Composable
fun SessionsTab(
    pending: List<ApprovalRequest>, history: List<SessionRecord>,
    contentPadding: PaddingValues, onReview: (ApprovalRequest) -> Unit, onClearHistory: () -> Unit,
) {
    // The full-screen placeholder appears only when both lists are empty, and the early return
    // skips building the list. If only pending has items, the history section still renders with
    // its own empty message.
    if (pending.isEmpty() && history.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(contentPadding).padding(32.dp), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.History, null, Modifier.size(56.dp),
                    tint = Color.White.copy(alpha = 0.25f))
                Spacer(Modifier.height(14.dp))
                Text(stringResource(R.string.sessions_empty),
                    color = Color.White.copy(alpha = 0.45f), fontSize = 14.sp)
            }
        }
        return
    }

    // The caller's contentPadding is applied outside the list. The extra 16dp is applied inside
    // the scrolling content, so the first and last cards are inset from the list's edges.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The pending header and cards exist only while requests are waiting. Lazy list keys must
        // be unique, so two requests sharing an id would make the list throw.
        if (pending.isNotEmpty()) {
            item(key = "h_pending") { SectionHeader(stringResource(R.string.sessions_pending), pending.size) }
            items(pending, key = { it.id }) { req -> PendingCard(req, { onReview(req) }) }
        }

        // The history header is always present, with a badge of 0 when empty. The clear action is
        // offered only when there are records to clear.
        item(key = "h_history") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionHeader(stringResource(R.string.sessions_history), history.size)
                Spacer(Modifier.weight(1f))
                if (history.isNotEmpty()) {
                    Text(stringResource(R.string.clear), color = primary, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClearHistory)
                            .padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
        }

        if (history.isEmpty()) {
            item(key = "history_empty") {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.no_history),
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 13.sp,
                    )
                }
            }
        } else {
            // Each key combines requestId and time, so repeated records for one request stay
            // distinct. Two records with equal values for both would collide.
            items(history, key = { it.requestId + it.time }) { rec -> HistoryCard(rec) }
        }
    }
}

/**
 * Both sections use this header, so the count badge is drawn in the danger color for history as
 * well as pending.
 */
@Composable
private fun SectionHeader(title: String, count: Int) {
    Row(Modifier.padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.background(danger, RoundedCornerShape(8.dp)).padding(horizontal = 7.dp, vertical = 1.dp),
            contentAlignment = Alignment.Center) {
            Text("$count", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The title falls back to the account host when site is blank, and a blank location falls back to
 * the localized unknown text. The age is passed as the seconds value that relativeTime expects.
 */
@Composable
private fun PendingCard(req: ApprovalRequest, onClick: () -> Unit) {
    val unknown = stringResource(R.string.location_unknown)
    Row(
        Modifier.fillMaxWidth()
            .background(primary.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .border(1.dp, primary.copy(alpha = 0.30f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).background(primary.copy(alpha = 0.18f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.Login, null, Modifier.size(22.dp), tint = primary)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(req.site.ifBlank { req.account.host }, color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            Text("${req.location.ifBlank { unknown }} · ${relativeTime(req.age.toLong())}",
                color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
            Text(stringResource(R.string.tap_to_review), color = primary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        }
        // The chevron is flipped for right-to-left layouts so that it points toward the trailing
        // edge in either direction.
        Icon(if (LocalLayoutDirection.current == LayoutDirection.Rtl)
            Icons.Default.ChevronLeft else Icons.Default.ChevronRight,
            null, Modifier.size(22.dp), tint = primary)
    }
}

@Composable
private fun HistoryCard(rec: SessionRecord) {
    val unknown = stringResource(R.string.location_unknown)
    // The age is computed once per rec.time and remembered, so the label does not advance while
    // the card stays composed. For example, a record from 90 000 ms ago gives 90 s and shows as
    // one minute ago. A time in the future gives a negative value, which relativeTime shows as
    // just now.
    val ageSec = remember(rec.time) { (System.currentTimeMillis() - rec.time) / 1000 }
    Row(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(14.dp))
            .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One color encodes the outcome, primary for approved and danger for denied. It is reused
        // for the icon tile, the icon tint and the status text.
        val c = if (rec.approved) primary else danger
        Box(Modifier.size(38.dp).background(c.copy(alpha = 0.14f), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center) {
            Icon(if (rec.approved) Icons.Default.CheckCircle else Icons.Default.Cancel,
                null, Modifier.size(20.dp), tint = c)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(rec.site.ifBlank { rec.host }, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(rec.location.ifBlank { unknown }, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(stringResource(if (rec.approved) R.string.status_approved else R.string.status_denied),
                color = c, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(relativeTime(ageSec), color = Color.White.copy(alpha = 0.40f), fontSize = 11.sp)
        }
    }
}

/**
 * Thresholds of 60, 3600 and 86400 seconds pick the unit, and integer division truncates within
 * each unit. For example, 59 gives just now, 3599 gives 59 minutes, 7200 gives 2 hours and 90000
 * gives 1 day.
 */
@Composable
internal fun relativeTime(sec: Long): String = when {
    sec < 60 -> stringResource(R.string.just_now)
    sec < 3600 -> stringResource(R.string.min_ago, (sec / 60).toInt())
    sec < 86400 -> stringResource(R.string.hours_ago, (sec / 3600).toInt())
    else -> stringResource(R.string.days_ago, (sec / 86400).toInt())
}
