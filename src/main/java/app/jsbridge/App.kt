package app.jsbridge

data class App(val packageName: String, val name: String) {
    override fun toString() = "App(packageName=$packageName, name=$name)"
}
