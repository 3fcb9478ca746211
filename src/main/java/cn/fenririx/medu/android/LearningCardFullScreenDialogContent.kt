/*
 * Renders a full-screen dialog for one learning card: a toolbar on top, a paged card reader in the
 * middle, a page navigator at the bottom, and overlays stacked above them. The class keeps no
 * state of its own. Every change it makes goes through the MutableState holders or callbacks
 * passed in, and the caller recomposes it with fresh values such as safePageIndex and
 * activeCardIsSaved. Helper objects (VariantMenuItems, BeginPronunciation, BeginExploration,
 * LearningCardEditSaveCallback) receive the same holders, so they can move the page, extend
 * exploredCards or show progress text.
 */
package cn.fenririx.medu.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.KnowledgeCardBookPage
import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningCardFormat
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Two page values come in: buttons and the progress bar read safePageIndex but write pageIndex.
 * The visible page therefore changes only after the caller recomposes with a new safePageIndex.
 */
internal class LearningCardFullScreenDialogContent(
  private val project: LearningProject,
  private val activeCard: LearningCard,
  private val language: AppLanguage,
  private val viewModel: MeduRootViewModel,
  private val showBookmarkMenu: MutableState<Boolean>,
  private val showEditor: MutableState<Boolean>,
  private val pages: List<KnowledgeCardBookPage>,
  private val safePageIndex: Int,
  private val pageIndex: MutableState<Int>,
  private val onDismiss: () -> Unit,
  private val exploredCards: MutableState<List<LearningCard>>,
  private val variantMenuOpen: MutableState<Boolean>,
  private val coroutineScope: CoroutineScope,
  private val regeneratingFormat: MutableState<LearningCardFormat?>,
  private val activeCardIsSaved: Boolean,
  private val editedRootCard: MutableState<LearningCard?>,
  private val pronouncingText: MutableState<String?>,
  private val context: Context,
  private val exploringText: MutableState<String?>,
) {
  /**
   * Declared as an operator so a caller can build the object and call it like a composable, as in
   * LearningCardFullScreenDialogContent(...)().
   */
  @Composable
  operator fun invoke() {
    // Children of this Box are drawn in order, so each overlay below paints over the main column
    // and over any overlay declared before it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.86f), RoundedCornerShape(22.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(22.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          IconButton(
            onClick = onDismiss,
          ) {
            Icon(Icons.Filled.Close, language.text("关闭知识卡片", "Close knowledge card"))
          }
          // The button appears only while at least one explored card exists. It sets pageIndex to
          // the number of explored cards, so with 2 explored cards it writes 2.
          if (exploredCards.value.isNotEmpty()) {
            IconButton(
              onClick = {
                pageIndex.value = exploredCards.value.size
              },
            ) {
              Icon(Icons.Filled.Explore, language.text("查看已衍生卡片", "View explored cards"))
            }
          }
          // weight(1f) gives this column all width left between the icon buttons, so a long title
          // is cut to one line with an ellipsis instead of pushing the buttons out.
          Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
          ) {
            Text(
              text = activeCard.format.localized(language),
              color = MutedText,
              style = MaterialTheme.typography.bodySmall,
            )
            Text(
              text = activeCard.title,
              fontWeight = FontWeight.SemiBold,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
          }
          IconButton(onClick = { showEditor.value = true }) {
            Icon(Icons.Filled.Edit, language.text("编辑原始卡片", "Edit raw card"))
          }
          Box(contentAlignment = Alignment.TopStart) {
            // Toggles the menu flag. The DropdownMenu is anchored to this Box, so it opens at the
            // button, and a tap outside resets the flag through onDismissRequest.
            IconButton(onClick = { variantMenuOpen.value = !variantMenuOpen.value }) {
              Icon(Icons.Filled.AutoAwesome, language.text("衍生", "Derive"))
            }
            DropdownMenu(
              expanded = variantMenuOpen.value,
              onDismissRequest = { variantMenuOpen.value = false },
            ) {
              // A VariantMenuItems object is built on each recomposition and invoked at once with
              // the DropdownMenu content scope as its receiver. It gets the holders it needs to
              // close the menu, mark a regenerating format and add cards.
              VariantMenuItems(language, coroutineScope, variantMenuOpen, regeneratingFormat, activeCard, activeCardIsSaved, viewModel, project, exploredCards, editedRootCard, pageIndex)(this)
            }
          }
          // The icon and its spoken label follow activeCardIsSaved, but either way the tap only
          // opens the bookmark overlay.
          IconButton(onClick = { showBookmarkMenu.value = true }) {
            Icon(
              imageVector = if (activeCardIsSaved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
              contentDescription = if (activeCardIsSaved) language.text("更新收藏卡片", "Update saved card") else language.text("收藏卡片", "Save card"),
            )
          }
        }

        // weight(1f) lets the pager fill the height between the two bars. It shows safePageIndex
        // and reports page changes by writing pageIndex.
        KnowledgeCardBookPager(
          pages = pages,
          pageIndex = safePageIndex,
          language = language,
          onPageChange = { pageIndex.value = it },
          onPronounce = BeginPronunciation(viewModel, project, language, pronouncingText, context),
          onExplore = BeginExploration(coroutineScope, exploringText, viewModel, project, exploredCards, pageIndex),
          modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        )

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.86f), RoundedCornerShape(22.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(22.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Enabled only past the first page. coerceAtLeast(0) keeps the written index from going
          // negative.
          IconButton(
            enabled = safePageIndex > 0,
            onClick = { pageIndex.value = (safePageIndex - 1).coerceAtLeast(0) },
          ) {
            Icon(Icons.Filled.ArrowBack, language.text("上一页", "Previous page"))
          }
          // coerceAtLeast(1) avoids dividing by zero when pages is empty. For example, index 2 of
          // 5 pages gives 3 / 5 = 0.6, and an empty list gives 1 / 1 = 1.0.
          LinearProgressIndicator(
            progress = { ((safePageIndex + 1).toFloat() / pages.size.coerceAtLeast(1)) },
            modifier = Modifier.weight(1f),
            color = AppAccent,
            trackColor = SoftGray,
          )
          // Uses the same clamped page count as the bar, so an empty list reads "1/1".
          Text("${safePageIndex + 1}/${pages.size.coerceAtLeast(1)}", color = MutedText)
          // For an empty list lastIndex is -1, so the button stays disabled. coerceAtMost caps the
          // written index at the last page.
          IconButton(
            enabled = safePageIndex < pages.lastIndex,
            onClick = { pageIndex.value = (safePageIndex + 1).coerceAtMost(pages.lastIndex) },
          ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, language.text("下一页", "Next page"))
          }
        }
      }

      // The overlay stays up while the flag is true, and its onClose is the only place here that
      // resets it.
      if (showBookmarkMenu.value) {
        LearningCardBookmarkOverlay(
          project = project,
          activeCard = activeCard,
          language = language,
          viewModel = viewModel,
          onClose = { showBookmarkMenu.value = false },
        )
      }

      // The save callback gets showEditor and the paging holders along with the card. It can close
      // the editor and move pages after saving, which the onClose path does not do.
      if (showEditor.value) {
        LearningCardEditorOverlay(
          activeCard = activeCard,
          language = language,
          onClose = { showEditor.value = false },
          onSave = LearningCardEditSaveCallback(activeCard, activeCardIsSaved, viewModel, project, exploredCards, editedRootCard, pageIndex, showEditor),
        )
      }

      // Any non-null exploringText shows this overlay, with the text itself as the detail.
      // BeginExploration receives the same holder above.
      exploringText.value?.let { citationText ->
        LearningCardProgressOverlay(
          title = language.text("正在进入知识卡片", "Opening study card"),
          detail = citationText,
        )
      }

      // Likewise, a non-null pronouncingText, which BeginPronunciation can set, shows a progress
      // overlay with that text.
      pronouncingText.value?.let { text ->
        LearningCardProgressOverlay(
          title = language.text("正在生成发音", "Preparing pronunciation"),
          detail = text,
        )
      }

      // regeneratingFormat is handed to VariantMenuItems. While it is non-null, the overlay names
      // the target format and shows the active card's title. If several progress values are set at
      // once, all their overlays are drawn, and this one is on top.
      regeneratingFormat.value?.let { targetFormat ->
        LearningCardProgressOverlay(
          title = language.text("正在生成${targetFormat.localized(language)}", "Generating ${targetFormat.localized(language)}"),
          detail = activeCard.title,
        )
      }
    }
  }
}
