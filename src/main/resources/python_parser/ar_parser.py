"""Writes the tree of a Python file as JSON for the analysis (the node kinds in "node_type",
literal kinds in "literalType").

usage: ar_parser.py [--imports imports.json] <file.py> <output.json>
A file with a syntax error ends with exit code 1 and "SyntaxError: ..." on stderr."""
import ast
import json
import os
import sys

from module_resolver import ModuleResolver


class ArBuilder:
    def __init__(self, path, resolver):
        self.path = os.path.abspath(path)
        self.resolver = resolver

    def node(self, kind, source, **fields):
        fields["node_type"] = kind
        fields["line"] = getattr(source, "lineno", 0)
        return fields

    # ---- declarations
    def file(self, tree):
        name = os.path.splitext(os.path.basename(self.path))[0]
        declarations, body = self.statements(tree.body)
        return {"node_type": "FILE", "name": name, "filepath": self.path, "declarations": declarations,
                "body": body, "outData": [{"name": name}]}

    def function(self, fn):
        args = fn.args
        positional = [a.arg for a in getattr(args, "posonlyargs", [])] + [a.arg for a in args.args]
        keyword_only = [a.arg for a in args.kwonlyargs]
        decorators = [d.id for d in fn.decorator_list if isinstance(d, ast.Name)]
        defaults = []
        for name, value in zip(positional[len(positional) - len(args.defaults):], args.defaults):
            defaults.append(self.node("DEFAULT_ASSIGNMENT", value, lhs=self.identifier(name, value), rhs=self.expr(value)))
        for name, value in zip(keyword_only, args.kw_defaults):
            if value is not None:
                defaults.append(self.node("DEFAULT_ASSIGNMENT", value, lhs=self.identifier(name, value), rhs=self.expr(value)))
        declarations, body = self.statements(fn.body)
        return self.node("METHOD", fn, name=fn.name, parameters=positional + keyword_only,
                         varargs=args.vararg.arg if args.vararg else None,
                         kwargs=args.kwarg.arg if args.kwarg else None,
                         classMethod="classmethod" in decorators, staticMethod="staticmethod" in decorators,
                         declarations=declarations, body=defaults + body)

    def klass(self, cls):
        declarations, body = self.statements(cls.body)
        return self.node("CLASS", cls, name=cls.name, superClassExpressions=[self.expr(b) for b in cls.bases],
                         declarations=declarations, body=body)

    # ---- statements
    def statements(self, statements):
        declarations, body = [], []
        for statement in statements:
            self.statement(statement, declarations, body)
        return declarations, body

    def statement(self, s, declarations, body):
        if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
            declarations.append(self.function(s))
        elif isinstance(s, ast.ClassDef):
            declarations.append(self.klass(s))
        elif isinstance(s, ast.Assign):
            for target in s.targets:
                self.assign(target, s.value, s, body)
        elif isinstance(s, (ast.AugAssign, ast.AnnAssign)):
            if s.value is not None:
                self.assign(s.target, s.value, s, body)
        elif isinstance(s, ast.Import):
            for alias in s.names:
                bound = alias.asname or alias.name.split(".")[0]
                module = alias.name if alias.asname else alias.name.split(".")[0]
                body.append(self.node("IMPORT", s, name=bound, module=module,
                                      importedFilepath=self.resolver.resolve(module, self.path)))
        elif isinstance(s, ast.ImportFrom):
            module = s.module or ""
            for alias in s.names:
                if alias.name == "*":
                    body.append(self.node("IMPORT_ALL", s, module=module,
                                          importedFilepath=self.resolver.resolve(module, self.path, s.level)))
                    continue
                full = module + "." + alias.name if module else alias.name
                submodule = self.resolver.resolve(full, self.path, s.level)
                if submodule:
                    body.append(self.node("IMPORT", s, name=alias.asname or alias.name, module=full,
                                          importedFilepath=submodule))
                else:
                    body.append(self.node("IMPORT", s, name=alias.asname or alias.name, module=module,
                                          member=alias.name,
                                          importedFilepath=self.resolver.resolve(module, self.path, s.level)))
        elif isinstance(s, ast.Return):
            values = []
            if s.value is not None:
                values = [self.expr(e) for e in s.value.elts] if isinstance(s.value, ast.Tuple) else [self.expr(s.value)]
            body.append(self.node("RETURN", s, values=values))
        elif isinstance(s, ast.Expr):
            body.append(self.expr(s.value))
        elif isinstance(s, (ast.For, ast.AsyncFor)):
            self.assign(s.target, s.iter, s, body)
            self.block(s.body + s.orelse, declarations, body)
        elif isinstance(s, (ast.With, ast.AsyncWith)):
            for item in s.items:
                if item.optional_vars is not None:
                    self.assign(item.optional_vars, item.context_expr, s, body)
                else:
                    body.append(self.expr(item.context_expr))
            self.block(s.body, declarations, body)
        elif isinstance(s, (ast.If, ast.While)):
            body.append(self.expr(s.test))
            self.block(s.body + s.orelse, declarations, body)
        elif isinstance(s, ast.Try) or type(s).__name__ == "TryStar":
            self.block(s.body, declarations, body)
            for handler in s.handlers:
                self.block(handler.body, declarations, body)
            self.block(s.orelse + s.finalbody, declarations, body)
        else:
            # other statements: their expressions still run
            for child in ast.iter_child_nodes(s):
                if isinstance(child, ast.expr):
                    body.append(self.expr(child))

    def block(self, statements, declarations, body):
        for statement in statements:
            self.statement(statement, declarations, body)

    def assign(self, target, value, source, body):
        if isinstance(target, (ast.Tuple, ast.List)):
            for element in target.elts:
                self.assign(element, value, source, body)
        elif isinstance(target, ast.Starred):
            self.assign(target.value, value, source, body)
        elif isinstance(target, (ast.Name, ast.Attribute)):
            body.append(self.node("ASSIGNMENT", source, lhs=self.expr(target), rhs=self.expr(value)))
        else:
            body.append(self.expr(value))

    # ---- expressions
    def identifier(self, name, source):
        return self.node("IDENTIFIER", source, name=name)

    def expr(self, e):
        if isinstance(e, ast.Name):
            return self.identifier(e.id, e)
        if isinstance(e, ast.Attribute):
            return self.node("MEMBER_EXPRESSION", e, object=self.expr(e.value), member=e.attr)
        if isinstance(e, ast.Call):
            positional = [self.expr(a) for a in e.args]
            named, values = [], []
            for keyword in e.keywords:
                if keyword.arg is None:
                    positional.append(self.node("UNPACK_ARG", keyword.value, value=self.expr(keyword.value)))
                else:
                    named.append(keyword.arg)
                    values.append(self.expr(keyword.value))
            return self.node("METHOD_INVOCATION", e, target=self.expr(e.func), arguments=positional + values,
                             namedParameters=named, column=e.col_offset)
        if isinstance(e, ast.Starred):
            return self.node("UNPACK_ARG", e, value=self.expr(e.value))
        if isinstance(e, ast.Constant):
            return self.literal(e)
        if isinstance(e, ast.Await):
            return self.expr(e.value)
        return self.node("COMPOSITE", e, elements=[self.expr(c) for c in ast.iter_child_nodes(e) if isinstance(c, ast.expr)])

    def literal(self, e):
        value = e.value
        if value is None:
            kind, value = "NONE", None
        elif isinstance(value, bool):
            kind = "BOOL"
        elif isinstance(value, int):
            kind = "INT"
            if not -2 ** 63 <= value < 2 ** 63:
                kind, value = "FLOAT", float(value)
        elif isinstance(value, float):
            kind = "FLOAT"
        elif isinstance(value, bytes):
            kind, value = "BYTES", value.decode("latin-1")
        elif isinstance(value, str):
            kind = "STR"
        else:
            return self.node("COMPOSITE", e, elements=[])
        literal = self.node("LITERAL", e, literalType=kind)
        if value is not None:
            literal["value"] = value
        return literal


def main(argv):
    imports = None
    if len(argv) > 1 and argv[0] == "--imports":
        imports, argv = argv[1], argv[2:]
    if len(argv) != 2:
        print("usage: ar_parser.py [--imports imports.json] <file.py> <output.json>", file=sys.stderr)
        return 64
    source, output = argv
    app_dir, site_packages = None, {}
    if imports and os.path.isfile(imports):
        with open(imports, encoding="utf-8") as f:
            data = json.load(f)
        app_dir, site_packages = data.get("app_dir"), data.get("site_packages", {})
    with open(source, "rb") as f:
        text = f.read()
    try:
        tree = ast.parse(text, filename=source)
    except SyntaxError as e:
        print("SyntaxError: %s (%s, line %s)" % (e.msg, source, e.lineno), file=sys.stderr)
        return 1
    sys.setrecursionlimit(10000)
    ar = ArBuilder(source, ModuleResolver(app_dir, site_packages)).file(tree)
    with open(output, "w", encoding="utf-8") as f:
        json.dump(ar, f)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
