package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons used by the screens in MainActivity.kt.
 */
object `ComposableSingletons$MainActivityKt` {
  /**
   * Each property is built once, on first use of this object, so every caller gets the same
   * wrapper on every recomposition. The block is a shared INSTANCE, so it can hold no per-call
   * captures. That is why the tracked flag is false. The Int key is passed through as given. The
   * cast narrows the result to the (Composer, Int) arity that call sites invoke, where the Int
   * carries Compose's changed flags.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -182540714,
    false,
    `ComposableSingletons$MainActivityKt$1`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  /**
   * Property numbers do not follow the INSTANCE suffixes: lambda_2 wraps $12 and lambda_10 wraps
   * $2. Look up the INSTANCE a property names rather than assuming lambda_N uses $N.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1282135675,
    false,
    `ComposableSingletons$MainActivityKt$12`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -755651121,
    false,
    `ComposableSingletons$MainActivityKt$23`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -909219154,
    false,
    `ComposableSingletons$MainActivityKt$27`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
    794289474,
    false,
    `ComposableSingletons$MainActivityKt$28`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1257302087,
    false,
    `ComposableSingletons$MainActivityKt$29`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1123739856,
    false,
    `ComposableSingletons$MainActivityKt$30`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -321558503,
    false,
    `ComposableSingletons$MainActivityKt$31`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
    454595665,
    false,
    `ComposableSingletons$MainActivityKt$32`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
    197554753,
    false,
    `ComposableSingletons$MainActivityKt$2`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1432384236,
    false,
    `ComposableSingletons$MainActivityKt$3`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -2125404597,
    false,
    `ComposableSingletons$MainActivityKt$4`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
    338697044,
    false,
    `ComposableSingletons$MainActivityKt$5`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1485820207,
    false,
    `ComposableSingletons$MainActivityKt$6`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1352623590,
    false,
    `ComposableSingletons$MainActivityKt$7`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1261217540,
    false,
    `ComposableSingletons$MainActivityKt$8`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -536023718,
    false,
    `ComposableSingletons$MainActivityKt$9`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
    839192374,
    false,
    `ComposableSingletons$MainActivityKt$10`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
    477254189,
    false,
    `ComposableSingletons$MainActivityKt$11`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  /**
   * $12 is skipped here because lambda_2 already wraps it. Each INSTANCE appears once in this
   * object.
   */
  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
    101090778,
    false,
    `ComposableSingletons$MainActivityKt$13`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
    289447832,
    false,
    `ComposableSingletons$MainActivityKt$14`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2102516645,
    false,
    `ComposableSingletons$MainActivityKt$15`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1151842705,
    false,
    `ComposableSingletons$MainActivityKt$16`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1933227524,
    false,
    `ComposableSingletons$MainActivityKt$17`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -521574033,
    false,
    `ComposableSingletons$MainActivityKt$18`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
    421721944,
    false,
    `ComposableSingletons$MainActivityKt$19`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1754194377,
    false,
    `ComposableSingletons$MainActivityKt$20`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -255451593,
    false,
    `ComposableSingletons$MainActivityKt$21`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2070099357,
    false,
    `ComposableSingletons$MainActivityKt$22`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  /**
   * $23 is skipped here because lambda_3 already wraps it.
   */
  internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(
    700648866,
    false,
    `ComposableSingletons$MainActivityKt$24`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -593973625,
    false,
    `ComposableSingletons$MainActivityKt$25`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  /**
   * This is the only three-argument entry. Its receiver is LazyItemScope, so it works only as item
   * content inside a lazy list, not as a plain (Composer, Int) lambda. Its cast must stay
   * Function3 to match that receiver.
   */
  internal val lambda_32: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
    1154625997,
    false,
    `ComposableSingletons$MainActivityKt$26`.INSTANCE
  ) as Function3<LazyItemScope, Composer, Int, Unit>
}
