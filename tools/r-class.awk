# Writes R.java for one library package: the library's own symbols (its R.txt) with the ids
# that aapt gave them in the app (the app's R.txt).   awk -v pkg=P -f r-class.awk app/R.txt lib/R.txt
FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
{
  k = $2 " " $3
  if (!(k in val)) { missing++; next }   # symbol of an older version of a dependency: unused
  if (!(k in seen)) { seen[k] = 1; body[$2] = body[$2] "    public static " $1 " " $3 " = " val[k] ";\n" }
}
END {
  if (missing) print "r-class.awk: " pkg ": " missing " symbol(s) of its R.txt are not in the linked resources (left out)" > "/dev/stderr"
  print "package " pkg ";\n\npublic final class R {"
  for (c in body) { print "  public static final class " c " {"; printf "%s", body[c]; print "  }" }
  print "}"
}
