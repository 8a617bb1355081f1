// Stand-in for the host editor's feature list: the features a panel can belong to.
package ly.img.android

enum class Feature {
    TRIM
}
