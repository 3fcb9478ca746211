/*
 * Holds each composable body used by the main activity's screens as one shared instance, created
 * once when the object initialises, so callers pass the same lambda object on every recomposition
 * instead of allocating a new one. Every field wraps a call to a single composable in
 * composableLambdaInstance and casts the result to Function2<Composer, Int, Unit>. That is the
 * form in which a composable lambda is invoked directly, with the active composer and a
 * changed-flags integer. The two trailing properties turn lambda_4 and lambda_5 back into plain
 * composable content, and the top-level functions draw the menu and add icons those two wrap.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons used by the screens in MainActivity.kt.
 */
object ComposableSingletonsMainActivityKt {
  /**
   * The Int argument is the key the runtime records for this lambda's group, and false leaves the
   * instance untracked, which fits a body that captures nothing. Every field below repeats this
   * pattern, with its own key and body.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -182540714,
    false,
    @Composable { MeduAppSurfaceContent() }
  ) as Function2<Composer, Int, Unit>

  /**
   * Wraps MeduAppSurface, a separate composable from the MeduAppSurfaceContent wrapped by
   * lambda_1.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1282135675,
    false,
    @Composable { MeduAppSurface() }
  ) as Function2<Composer, Int, Unit>


  /**
   * Invoked by drawerButtonIcon below; its body is MenuIcon, defined at the end of this file,
   * which draws Icons.Default.Menu with no content description.
   */
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -909219154,
    false,
    @Composable { MenuIcon() }
  ) as Function2<Composer, Int, Unit>

  /**
   * Invoked by createProjectButtonIcon below; its body is AddIcon, defined at the end of this
   * file, which draws Icons.Default.Add.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
    794289474,
    false,
    @Composable { AddIcon() }
  ) as Function2<Composer, Int, Unit>

  /**
   * CloseIcon29 and CloseIcon30 are distinct composables, so each gets its own instance and key
   * here and in lambda_7.
   */
  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1257302087,
    false,
    @Composable { CloseIcon29() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1123739856,
    false,
    @Composable { CloseIcon30() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -321558503,
    false,
    @Composable { ImageIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
    454595665,
    false,
    @Composable { ArrowUpwardWhiteIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
    197554753,
    false,
    @Composable { MicIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1432384236,
    false,
    @Composable { BookmarksIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -2125404597,
    false,
    @Composable { VolumeUpIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
    338697044,
    false,
    @Composable { EditIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1485820207,
    false,
    @Composable { ArrowUpIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1352623590,
    false,
    @Composable { ArrowDownIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1261217540,
    false,
    @Composable { SearchIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -536023718,
    false,
    @Composable { DeleteIcon() }
  ) as Function2<Composer, Int, Unit>

  /**
   * Calls the same VolumeUpIcon as lambda_12, but it is a separate instance with a different key.
   */
  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
    839192374,
    false,
    @Composable { VolumeUpIcon() }
  ) as Function2<Composer, Int, Unit>

  /**
   * lambda_19 to lambda_24 and lambda_26 to lambda_28 each wrap one MainActivityLambda composable,
   * in ascending order of their suffixes.
   */
  internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
    477254189,
    false,
    @Composable { MainActivityLambda11() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
    101090778,
    false,
    @Composable { MainActivityLambda13() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
    289447832,
    false,
    @Composable { MainActivityLambda14() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2102516645,
    false,
    @Composable { MainActivityLambda15() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1151842705,
    false,
    @Composable { MainActivityLambda16() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1933227524,
    false,
    @Composable { MainActivityLambda17() }
  ) as Function2<Composer, Int, Unit>

  /**
   * ArrowBackIcon breaks the run of MainActivityLambda wrappers between lambda_24 and lambda_26.
   */
  internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -521574033,
    false,
    @Composable { ArrowBackIcon() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
    421721944,
    false,
    @Composable { MainActivityLambda19() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1754194377,
    false,
    @Composable { MainActivityLambda20() }
  ) as Function2<Composer, Int, Unit>

  internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -255451593,
    false,
    @Composable { MainActivityLambda21() }
  ) as Function2<Composer, Int, Unit>

  /** lambda_4 and lambda_5 as the `@Composable () -> Unit` content the top bar's buttons take. */
  internal val drawerButtonIcon: @Composable () -> Unit = { lambda_4(currentComposer, 0) }

  /**
   * Both properties invoke their wrapped lambda with currentComposer, the composer of whatever
   * composition calls them, and 0 as the changed flags. The wrapped body is therefore composed in
   * place, at the caller's position.
   */
  internal val createProjectButtonIcon: @Composable () -> Unit = { lambda_5(currentComposer, 0) }
}

/** The drawer button's icon. */
@Composable
internal fun MenuIcon() { Icon(Icons.Default.Menu, null) }

/** The create-project button's icon. */
@Composable
internal fun AddIcon() { Icon(Icons.Default.Add, null) }
