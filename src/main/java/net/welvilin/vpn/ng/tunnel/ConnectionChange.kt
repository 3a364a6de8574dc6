package net.welvilin.vpn.ng.tunnel

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * 连接变更共享流程："校验 → (连接态下等路由) → 停当前 → 保存 → (连接态下)建新"，附带失败补偿恢复。
 *
 * - [validate] 失败直接返回该结果，不停当前隧道、不保存、不重建。
 * - 连接态（[reconnect] = true）下任一步失败或抛错，都会在 NonCancellable 中执行一次 [restore]，
 *   并把原失败信息与复原信息拼接后以 first=false 返回。
 * - 协程被取消时，连接态下同样先在 NonCancellable 中执行一次 [restore]，再重抛取消。
 *
 * @param reconnect 本次是否切换到运行态；false 时不等路由、不重建隧道、不复原。
 * @param validate 改当前配置前的只读校验，first=false 时直接返回该结果。
 * @param stop 停当前隧道。
 * @param save 保存新配置。
 * @param awaitRoute 仅 [reconnect] 时执行的预检，first=false 时直接返回该结果。
 * @param connect 仅 [reconnect] 时的建新连接。
 * @param restore 失败时把配置复原的操作；默认 no-op。
 * @return first = 流程是否走通；second = 错误描述。
 */
internal suspend fun runConnectionChange(
    reconnect: Boolean,
    validate: () -> Pair<Boolean, String>,
    stop: suspend () -> Pair<Boolean, String>,
    save: suspend () -> Pair<Boolean, String>,
    awaitRoute: suspend () -> Pair<Boolean, String>,
    connect: suspend () -> Pair<Boolean, String>,
    // 默认无需复原，返回成功且无消息。
    restore: suspend () -> Pair<Boolean, String> = { true to "" }
): Pair<Boolean, String> {
    // 0. 真正改当前配置前的只读校验：失败直接返回，不停当前隧道、不保存、不重建。
    validate().let { (ok, msg) -> if (!ok) return false to msg }
    // 1. 连接态下的预检：失败直接上报，什么都不动。
    if (reconnect) {
        // This runs before stop, so a failed route check leaves the current tunnel untouched and
        // needs no restore.
        awaitRoute().let { (ok, msg) -> if (!ok) return false to msg }
    }
    coroutineContext.ensureActive() // 预检后/步骤间检查协程取消
    // 复原结果缓存；null = 尚未复原。
    val restored = Ref.ObjectRef<Pair<Boolean, String>>()
    try {
        // 2. 先停当前隧道。
        stop().let { (ok, msg) ->
            if (!ok) return@runConnectionChange if (reconnect) recover(restored, restore) { false to msg } else false to msg
        }
        coroutineContext.ensureActive()
        // 3. 保存新配置；失败时连接态下补偿，否则直接返回。
        val saved = save().also { (ok, msg) ->
            if (!ok) return@runConnectionChange if (reconnect) recover(restored, restore) { false to msg } else false to msg
        }
        // Without reconnect, no failure leads to restore.
        if (!reconnect) return saved // 走到这里即保存成功；不连接→终态。
        coroutineContext.ensureActive()
        // 4. 仅连接态：建新连接。
        val connected = connect().also { (ok, msg) ->
            if (!ok) return@runConnectionChange recover(restored, restore) { false to msg }
        }
        return connected
    } catch (e: CancellationException) {
        // 取消时连接态下先在 NonCancellable 里补偿，再重抛取消。
        if (reconnect) withContext(NonCancellable) { restoreOnce(restored, restore) }
        throw e
    } catch (e: Exception) {
        val failed = false to (e.message ?: "")
        return if (reconnect) recover(restored, restore) { failed } else failed
    }
}

/** 只执行一次复原（结果缓存于 [restored]），供失败与取消两条路径复用，避免双跑。 */
private suspend fun restoreOnce(
    restored: kotlin.jvm.internal.Ref.ObjectRef<Pair<Boolean, String>>,
    restore: suspend () -> Pair<Boolean, String>
): Pair<Boolean, String> {
    // A cached result means restore already ran on the failure path, so the cancel path reuses it
    // instead of restoring twice.
    restored.element?.let { return it }
    // Exceptions from restore, CancellationException included, become a failed result so that
    // their message can still be joined.
    val r = try { restore() } catch (e: Exception) { false to (e.message ?: "") }
    restored.element = r
    return r
}

/**
 * 失败补偿：在 NonCancellable 中执行一次复原（[restoreOnce]），然后以 first=false 上报，
 * 消息为 [failure] 与复原结果中非空白信息按行拼接。
 */
private suspend fun recover(
    restored: kotlin.jvm.internal.Ref.ObjectRef<Pair<Boolean, String>>,
    restore: suspend () -> Pair<Boolean, String>,
    failure: () -> Pair<Boolean, String>
): Pair<Boolean, String> {
    val failed = failure()
    return withContext(NonCancellable) {
        val restoreOutcome = restoreOnce(restored, restore)
        // Blank parts are dropped: "stop failed" plus a restore message of "" gives "stop failed".
        // The outcome is false even when restore succeeds.
        val msg = listOf(failed.second, restoreOutcome.second).filter { it.isNotBlank() }.joinToString("\n")
        false to msg
    }
}
