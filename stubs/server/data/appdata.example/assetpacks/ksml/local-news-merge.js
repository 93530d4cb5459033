// Merges the chosen feeds' articles into one list: newest first, each article once.
function merge(feeds) {
  var seen = {};
  var articles = [];
  for (var i = 0; i < feeds.length; i++) {
    for (var j = 0; j < feeds[i].length; j++) {
      var article = feeds[i][j];
      if (!seen[article.id]) {
        seen[article.id] = true;
        articles.push(article);
      }
    }
  }
  articles.sort(function (a, b) { return Date.parse(b.date) - Date.parse(a.date); });
  return articles;
}
