package app.annotation

import i.h.b.b
import i.h.b.c

class AnnotatedFieldFilter : b {

    override fun b(f: c) = f.a.getAnnotation(FieldMarker::class.java) != null

    override fun a(cls: Class<*>) = false
}
