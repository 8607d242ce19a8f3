// Stand-in for the Compose runtime's composer: it keeps remembered values by group and call order (and forgets
// a group's values, cancelling its effects, once the group leaves the composition), builds
// a tree of nodes, reads composition locals, launches effects on its coroutine scope and hands each
// restart group's scope back, whose block composes that part again.
package unnamed

import android.content.Context
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

object ComposerConsts {
    @JvmField val empty: Any = SizeMode("EMPTY", 2)
}

/** A restart group's scope: [block] composes the group again. */
class ClientState {
    var block: ((UiComposer, Int) -> Unit)? = null
    var updateBlock: ((UiComposer, Int) -> Unit)?
        get() = block
        set(value) {
            block = value
        }
}

/** A composition local: the value a composable reads unless one is provided above it. */
class CompositionLocal<T>(private val defaultValue: () -> T) {
    fun provides(value: T) = ProvidedValue(this, value)
    fun default(): T = defaultValue()
}

class ProvidedValue(val local: CompositionLocal<*>, val value: Any?)

/** A node of the tree: its layout policy, locals, key hash, modifier, and for text its text, style and colour. */
class UiNode {
    var measurePolicy: Any? = null
    var locals: Map<CompositionLocal<*>, Any?> = emptyMap()
    var keyHash = 0
    var modifier: UiModifier = BaseModifier.instance
    var attached = false
    var text: String? = null
    var style: TextStyleSpec? = null
    var color: Long = 0L
    var maxLines = Int.MAX_VALUE
    val children = ArrayList<UiNode>()
    var parent: UiNode? = null
    var lookaheadRoot: UiNode? = null
    val layoutState = LayoutState()

    fun parentNode(): UiNode? = parent

    class LayoutState {
        var detached = false
    }
}

class UiComposer(context: Context?, val scope: CoroutineScope) {
    private class Group(val key: Int) {
        val slots = ArrayList<Any?>()
        var cursor = 0
        val children = HashMap<String, Group>()
        val visited = HashSet<String>()
        val occurrences = HashMap<Int, Int>()
        var nodeDepth = 0
        var nodes = ArrayList<UiNode>()
        var previousNodes = ArrayList<UiNode>()
        var inserting = true
        val restartScope = ClientState()
    }

    private val root = Group(0)
    private val groups = ArrayList<Group>()
    private val openNodes = ArrayList<UiNode>()
    private val provided = ArrayList<Map<CompositionLocal<*>, Any?>>()

    /** The top of the tree: the nodes the last pass emitted are its children. */
    val rootNode = UiNode()

    /** The scope of the restart group that ended last: after a pass, the outermost composable's. */
    var lastScope: ClientState? = null
        private set

    init {
        provided.add(mapOf(LocalContext to context, ScopeLocals.current to scope))
    }

    /** One pass over [content] from the top, as a first composition or a recomposition. */
    fun compose(content: (UiComposer, Int) -> Unit) {
        root.cursor = 0
        root.occurrences.clear()
        root.visited.clear()
        rootNode.children.clear()
        groups.clear()
        groups.add(root)
        openNodes.clear()
        openNodes.add(rootNode)
        content(this, 0)
        forgetLeft(root)
    }

    private val group get() = groups.last()

    private fun startGroup(key: Int) {
        val parent = group
        val occurrence = parent.occurrences.merge(key, 1, Int::plus)!!
        val name = "$key#$occurrence"
        parent.visited.add(name)
        val child = parent.children.getOrPut(name) { Group(key) }
        child.cursor = 0
        child.occurrences.clear()
        child.visited.clear()
        child.nodeDepth = openNodes.size
        child.previousNodes = child.nodes
        child.nodes = ArrayList()
        groups.add(child)
    }

    private fun finishGroup(): Group = groups.removeAt(groups.size - 1).also {
        it.inserting = false
        forgetLeft(it)
    }

    /** As Compose does, the groups that [group] did not start this pass left the composition: their values are forgotten and their effects cancelled. */
    private fun forgetLeft(group: Group) {
        val left = group.children.filterKeys { it !in group.visited }.values
        group.children.keys.retainAll(group.visited)
        for (g in left) g.forget()
    }

    private fun Group.forget() {
        // Compose calls onForgotten on remembered values that observe being remembered, which is
        // how a LaunchedEffect cancels its job, and leaves other values alone. Here any remembered
        // Job is cancelled directly, and onForgotten is never called.
        slots.forEach { (it as? Job)?.cancel() }
        children.values.forEach { it.forget() }
    }

    fun startRestartGroup(key: Int) = startGroup(key)

    fun endRestartGroup(): ClientState? = finishGroup().restartScope.also { lastScope = it }

    fun startReplaceGroup(key: Int) = startGroup(key)

    fun startReplaceableGroup(key: Int) = startGroup(key)

    fun startDefaults() = startGroup(-127)

    fun endDefaults() {
        finishGroup()
    }

    /** Ends a node ([isNode]) or a group. */
    fun endGroup(isNode: Boolean) {
        if (isNode) openNodes.removeAt(openNodes.size - 1) else finishGroup()
    }

    /** Skips the rest of the group: the nodes it emitted last time stay in the tree. */
    fun skipToGroupEnd() {
        group.visited.addAll(group.children.keys)
        for (node in group.previousNodes) {
            attach(node)
            record(node)
        }
    }

    val inserting: Boolean get() = group.inserting

    fun getDefaultsInvalid(): Boolean = false
    fun defaultsInvalid(): Boolean = getDefaultsInvalid()

    /**
     * Compose builds its compound key as an Int by rotating and xoring keys, so the values here
     * differ from Compose's. This hash still depends only on the keys of the open groups,
     * outermost first.
     */
    val compositeKeyHash: Long get() = groups.fold(17L) { hash, g -> hash * 31 + g.key }
    val compoundKeyHash: Long get() = compositeKeyHash

    fun rememberedValue(): Any? {
        val g = group
        if (g.cursor == g.slots.size) g.slots.add(ComposerConsts.empty)
        return g.slots[g.cursor++]
    }

    fun updateRememberedValue(value: Any?) {
        group.slots[group.cursor - 1] = value
    }

    private fun changed(value: Any?, same: (Any?) -> Boolean): Boolean {
        val previous = rememberedValue()
        if (previous !== ComposerConsts.empty && same(previous)) return false
        updateRememberedValue(value)
        return true
    }

    fun changedValue(value: Any?): Boolean = changed(value) { it == value }
    fun changed(value: Any?): Boolean = changedValue(value)
    fun changedInstance(value: Any?): Boolean = changed(value) { it === value }
    fun changedLong(value: Long): Boolean = changedValue(value)
    fun changedInt(value: Int): Boolean = changedValue(value)
    fun changedFloat(value: Float): Boolean = changedValue(value)
    fun changedBoolean(value: Boolean): Boolean = changedValue(value)

    /** Whether a group runs: when its inputs changed, its caller forces it ([flags] bit 0), or it is new. */
    fun shouldExecute(flags: Int, changed: Boolean): Boolean = changed || flags and 1 != 0 || group.inserting

    fun currentCompositionLocalMap(): Map<CompositionLocal<*>, Any?> =
        provided.fold(HashMap()) { map, layer -> map.apply { putAll(layer) } }

    fun currentLocalMap() = currentCompositionLocalMap()

    fun consume(local: CompositionLocal<*>): Any? {
        for (layer in provided.asReversed()) if (layer.containsKey(local)) return layer[local]
        return local.default()
    }

    /** Runs [content] with [values] provided to it. */
    fun provide(values: List<ProvidedValue>, content: () -> Unit) {
        provided.add(values.associate { it.local to it.value })
        try {
            content()
        } finally {
            provided.removeAt(provided.size - 1)
        }
    }

    private fun attach(node: UiNode) {
        val parent = openNodes.last()
        node.parent = parent
        parent.children.add(node)
    }

    /** Each group that started at this node depth keeps the node, to restore it when it is skipped. */
    private fun record(node: UiNode) {
        for (g in groups) if (g.nodeDepth == openNodes.size) g.nodes.add(node)
    }

    fun startReusableNode() {}

    fun createNode(factory: () -> UiNode) {
        val node = factory()
        attach(node)
        record(node)
        openNodes.add(node)
    }

    /**
     * Compose's useNode reuses the node already in the composition; here a new node is made on
     * every pass, so anything set on the old node is lost.
     */
    fun useNode() = createNode(NodeSetters.nodeFactory)

    /** The node being set up. */
    val currentNode: UiNode get() = openNodes.last()
}
