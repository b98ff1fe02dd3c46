/*
 * Lays out a row of overlapping agent avatars inside a FrameLayout, placing each one by a start
 * margin and stacking them by elevation. A Config must be set before renderAgents is called; it
 * picks the avatar sizes and can override the overlap fraction. renderAgents filters and truncates
 * the agents, returns early if the list is unchanged, clears the children, then picks a layout.
 * Simple mode and even counts add avatars left to right, a single agent in adaptive mode gets the
 * larger size, and odd counts raise the middle avatar above the rest. HeaderAvatar builds each
 * AvatarView, and addView fills it with the agent at the same position.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DimenRes
import app.chat.ui.AgentUi
import app.chat.ui.ChatAgents
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView.HeaderAvatar.Type
import com.melvinia.beacon.ui.R
import kotlin.math.max
import kotlin.math.min
import app.ui.dpToPx
import app.ui.fadeIn
import app.ui.hide

class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Avatars are offset by margins and lifted by elevation, so clipping is turned off to let them
     * draw past this view's bounds and padding.
     */
    init {
        clipToPadding = false
        clipChildren = false
    }

    private companion object {
        private const val DEFAULT_MAX_VISIBLE_AGENTS = 5
        private const val DEFAULT_AVATAR_OVERLAP_PERCENTAGE = .15f
        private const val DEFAULT_ELEVATION_MULTIPLIER = 4
    }

    sealed class Config {
        abstract val avatarOverlapPercentage: Float?

        data class AdaptiveMode(
            @DimenRes
            val singleDimenRes: Int,
            @DimenRes
            val evenOddDimenRes: Int,
            override val avatarOverlapPercentage: Float? = null
        ) : Config() {
            companion object {
                val HEADER = AdaptiveMode(
                    singleDimenRes = R.dimen.hs_beacon_header_agents_avatar_size_big,
                    evenOddDimenRes = R.dimen.hs_beacon_header_agents_avatar_size
                )
            }
        }

        data class SimpleMode(
            @DimenRes
            val itemDimenRes: Int,
            override val avatarOverlapPercentage: Float? = null
        ) : Config()
    }

    private object HeaderAvatar {

        enum class Type {
            REGULAR,
            SINGLE
        }

        private fun create(
            parent: ViewGroup,
            @DimenRes sizeRes: Int,
            avatarOverlapPercentage: Float,
            position: Int,
            relativeElevationPosition: Int
        ): AvatarView {
            return AvatarView(
                ContextThemeWrapper(
                    parent.context,
                    R.style.hs_beacon_BeaconWidget_Avatar
                )
            ).apply {
                val size = parent.resources.getDimensionPixelSize(sizeRes)
                layoutParams = FrameLayout.LayoutParams(size, size).apply {
                    // Each slot advances by the size minus the overlap: for a 40px size, 0.15
                    // overlap and position 2, the margin is 80 - 12 = 68px, and it is clamped at
                    // zero.
                    marginStart = max(
                        0,
                        (size * position) - (size * avatarOverlapPercentage * position).toInt()
                    )
                }

                // The elevation grows by 4dp per level: relative position 0 gives 4dp and 2 gives
                // 12dp.
                setAvatarElevation(
                    ((relativeElevationPosition + 1) * DEFAULT_ELEVATION_MULTIPLIER).dpToPx()
                )
            }
        }

        /**
         * The single avatar sits at position 0 with no overlap and uses the big size, which only
         * AdaptiveMode provides.
         */
        fun single(
            parent: ViewGroup,
            config: Config.AdaptiveMode
        ): AvatarView = create(
            parent = parent,
            sizeRes = config.singleDimenRes,
            avatarOverlapPercentage = 0f,
            position = 0,
            relativeElevationPosition = 0
        )

        fun regular(
            parent: ViewGroup,
            config: Config,
            position: Int,
            avatarOverlapPercentage: Float,
            relativeElevationPosition: Int
        ): AvatarView = create(
            parent = parent,
            sizeRes = when (config) {
                is Config.AdaptiveMode -> config.evenOddDimenRes
                is Config.SimpleMode -> config.itemDimenRes
            },
            avatarOverlapPercentage = avatarOverlapPercentage,
            position = position,
            relativeElevationPosition = relativeElevationPosition
        )
    }

    private var avatarOverlapPercentage = DEFAULT_AVATAR_OVERLAP_PERCENTAGE
    private lateinit var config: Config
    private var currentAgents: List<AgentUi> = emptyList()

    private fun setAvatarOverlapPercentage(value: Float) {
        // A value outside [0,1] throws, and so does NaN, because it fails the range check.
        avatarOverlapPercentage = when (value) {
            in 0F..1F -> value
            else -> throw IllegalArgumentException("The avatarOverlapPercentage must be a number contained in [0,1]")
        }
    }

    fun setConfig(config: Config) {
        // A null overlap keeps the current value, which is the default or one set by an earlier
        // config, rather than resetting it.
        config.avatarOverlapPercentage?.let {
            setAvatarOverlapPercentage(it)
        }
        this.config = config
    }

    fun renderAgents(
        agents: ChatAgents,
        enterAnimation: (View) -> Unit = { avatarsView -> avatarsView.fadeIn() },
        agentsWithAvatarOnly: Boolean = true,
        hideIfEmpty: Boolean = true,
        maxVisibleAgents: Int = DEFAULT_MAX_VISIBLE_AGENTS
    ) {
        check(this::config.isInitialized) { "You must call setConfig first!" }

        val newAgents = when {
            agentsWithAvatarOnly -> agents.withAvatars()
            else -> agents.all()
        }
        // An equal list returns without rebuilding the views or running the enter animation.
        if (currentAgents == newAgents) return

        // Only the leading entries are kept: with 7 agents and the default maximum, the first 5
        // are shown.
        currentAgents = newAgents.subList(0, min(maxVisibleAgents, newAgents.size))

        removeAllViews()

        val size = currentAgents.size
        when {
            // An empty list leaves no children and returns before the enter animation runs.
            size == 0 -> {
                if (hideIfEmpty) {
                    hide()
                }
                return
            }
            // SimpleMode is checked before the count, so a single agent in simple mode never
            // reaches the AdaptiveMode cast in addView.
            config is Config.SimpleMode -> renderSimpleMode()
            size == 1 -> renderSingle()
            size % 2 == 0 -> renderEven()
            else -> renderOdd()
        }

        enterAnimation(this)
    }

    /** Adds the avatars in pairs from both ends inwards, each pair sharing an elevation,
     * then the middle one last with the highest elevation. */
    private fun renderOdd() {
        var relativeElevationPosition = 0
        val size = currentAgents.size - 1
        // With 5 agents, size is 4 and pivot is 2: positions 0 and 4 get level 0, positions 1 and
        // 3 get level 1, and position 2 gets level 5.
        val pivot = size / 2
        if (pivot > 0) {
            for (i in 0 until pivot) {
                addView(position = i, relativeElevationPosition = relativeElevationPosition)
                // The post-increment hands the current level to this avatar, so both avatars in
                // the pair share it, and only the next pair is raised.
                addView(position = size - i, relativeElevationPosition = relativeElevationPosition++)
            }
        }
        addView(position = pivot, relativeElevationPosition = currentAgents.size)
    }

    private fun renderEven() {
        // Every avatar here gets level 0, so the stacking of the overlaps follows the order in
        // which the children are added.
        currentAgents.forEachIndexed { index, _ ->
            addView(position = index)
        }
    }

    private fun renderSimpleMode() {
        renderEven()
    }

    private fun renderSingle() {
        addView(Type.SINGLE)
    }

    private fun addView(
        type: Type = Type.REGULAR,
        position: Int = 0,
        relativeElevationPosition: Int = 0
    ) {
        val view = when (type) {
            Type.REGULAR -> HeaderAvatar.regular(
                this,
                config,
                position,
                avatarOverlapPercentage,
                relativeElevationPosition
            )
            Type.SINGLE -> HeaderAvatar.single(this, config as Config.AdaptiveMode)
        }.also {
            // Position indexes both the layout slot and currentAgents, so each avatar gets its own
            // agent's image or initials whatever order the avatars are added in.
            currentAgents[position].run {
                it.renderAvatarOrInitials(avatarUrl, initials)
            }
        }
        addView(view)
    }
}
